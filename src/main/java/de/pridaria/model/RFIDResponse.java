/*
 * Empty marker interface that declares no methods.
 */
package de.pridaria.model;

public interface RFIDResponse {}
