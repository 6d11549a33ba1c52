/*
 * Gson target for a feature collection: JSON "features" fill flexzones, each with geometry (type,
 * nested coordinate arrays) and properties (color, "Name").
 */
package de.pridaria.model.json;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class FlexzonesJSON {
	@SerializedName("features")
	public List<Feature> flexzones;

	public class Feature {
		public Geometry geometry;
		public Property properties;

		public class Geometry {
			public List<List<double[]>> coordinates;
			public String type;
		}

		public class Property {
			public String color;
			@SerializedName("Name")
			public String name;
		}
	}
}
