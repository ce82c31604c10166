/*
 * Wraps an Android Address for display in the suggestion list, together with an optional query
 * string. getAddress joins street, number and locality, while toString joins the feature name and
 * the address lines.
 */
package com.galnotor.pasajero.utils;

import android.location.Address;

public class GeoSearchResult {
	private Address address;
	private String querySearch = "";

	public GeoSearchResult(Address address) {
		this.address = address;
	}
	
	public void setQuerySearch(String query){
		querySearch = query;
	}

	public String getQuerySearch(){
		return  querySearch;
	}
	
	public String getAddress() {        
        
        String display_address = "";

    	// Example: thoroughfare "St", subThoroughfare "12" and locality "Town" give "St 12, Town";
    	// for the empty trailing Address all three are null and the result is "".
    	if(address.getThoroughfare()!= null && address.getThoroughfare() != "")
    		display_address = address.getThoroughfare();
    		     	
        if(address.getSubThoroughfare()!= null && address.getSubThoroughfare() != "")
        	display_address += " " + address.getSubThoroughfare();
        
        if(address.getLocality()!= null && address.getLocality() != "")
        	display_address += ", " +address.getLocality();

        return display_address;
    }
	public Double getLatitude() {
		return address.getLatitude();
 	}
	public Double getLogitude() {
		return address.getLongitude();
	}
	
	public String toString(){
		String display_address="";
	        if (address.getFeatureName() != null)
	             display_address += address.getFeatureName() + ", ";	             
	            // Address lines are concatenated with no separator; with no lines the index is -1
	            // and the loop does not run.
	            for (int i = 0; i <= address.getMaxAddressLineIndex(); i++)
	             display_address += address.getAddressLine(i);
	  
	    return display_address;
	}
}
