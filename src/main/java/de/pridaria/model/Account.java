package de.pridaria.model;

import java.util.List;

/**
 * A user's account as the list answer gives it: the user and the user's rentals.
 */
public class Account {

    private User user;

    private List<Rental> rentalList;

    public void setUser(User user) {
        this.user = user;
    }

    public List<Rental> getRentalList() {
        return rentalList;
    }

    public void setRentalList(List<Rental> rentalList) {
        this.rentalList = rentalList;
    }
}
