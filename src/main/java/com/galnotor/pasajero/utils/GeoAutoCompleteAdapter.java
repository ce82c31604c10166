/*
 * Supplies address suggestions to an autocomplete view. The Filter runs findLocations off the UI
 * thread. That method first asks the Google Places text-search endpoint through
 * buscarGooglePlacesRest and falls back to the Android Geocoder when that yields nothing. It then
 * appends one empty Address as the final entry. publishResults swaps the new list into resultList
 * on the UI thread, and getView draws every row as address text except the last, which gets the
 * logo layout. The public field busqueda holds the text of the latest search.
 */
package com.galnotor.pasajero.utils;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.galnotor.pasajero.R;
import com.galnotor.pasajero.config.Config;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GeoAutoCompleteAdapter extends BaseAdapter implements Filterable {
    private static final int MAX_RESULTS = 10;
    private Context mContext;
    /**
     * Raw list of GeoSearchResult that only publishResults replaces, never editing it in place;
     * getItem casts each element back.
     */
    private List resultList = new ArrayList();
    public String busqueda;

    public GeoAutoCompleteAdapter(Context context) {
        mContext = context;
    }

    /**
     * Includes the trailing empty entry, so a non-empty query with three matches gives a count of
     * 4.
     */
    @Override
    public int getCount() {
        // Last item will be the footer
        return resultList.size();
    }

    @Override
    public GeoSearchResult getItem(int position) {
        return (GeoSearchResult) resultList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view;

        LayoutInflater inflater = (LayoutInflater) (mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE));

        // convertView is not reused; each call inflates one of two layouts. The last position
        // always gets the logo row, matching the empty Address that findLocations appends; with
        // size 4, positions 0 to 2 show text and position 3 shows the logo.
        if(position!=resultList.size()-1) {
            view = inflater.inflate(R.layout.geo_search_result, null);
        }else {
            view = inflater.inflate(R.layout.autocomplete_google_logo, null);
        }

        if(position!=resultList.size()-1) {
            TextView geo_search_result_text = (TextView) view
                    .findViewById(R.id.geo_search_result_text);
            geo_search_result_text.setText(getItem(position).getAddress());
        }else {
            ImageView GoogleLogo = (ImageView)view.findViewById(R.id.googleLogo);
        }


        return view;
    }

    @Override
    public Filter getFilter() {
        Filter filter = new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults filterResults = new FilterResults();
                // A null constraint leaves count at 0, which publishResults handles by
                // invalidating without replacing resultList.
                if (constraint != null) {
                    List locations = findLocations(mContext, constraint.toString());                    
                    filterResults.values = locations;
                    filterResults.count = locations.size();
                }
                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence constraint,
                                          FilterResults results) {
                // When there is nothing to show, the old resultList stays in place and only
                // notifyDataSetInvalidated is called.
                if (results != null && results.count > 0) {
                    resultList = (List) results.values;
                    notifyDataSetChanged();
                } else {
                    notifyDataSetInvalidated();
                }

            }
        };
        return filter;
    }

    private List<GeoSearchResult> findLocations(Context context,
                                                String query_text) {       
    	
    	busqueda=query_text;
    	    	
        List<GeoSearchResult> geo_search_results = new ArrayList<GeoSearchResult>();        

        // Con texto vacío no se busca nada
        if (!query_text.equals("")) {
        	
            Locale locale = new Locale(Locale.getDefault().getLanguage(), Utils.COUNTRY_CODE);

            // Primero buscar en Places API y dsp en Geocoder
           geo_search_results = buscarGooglePlacesRest(busqueda);


            
            // Also reached when the Places request failed, because buscarGooglePlacesRest then
            // returns an empty list.
            if(geo_search_results.isEmpty()) {   
            	
                // The Geocoder takes the device configuration locale, not the locale built above.
                Geocoder geocoder = new Geocoder(context, context.getResources()
                        .getConfiguration().locale);

                // Añado el country a la busqueda. Puedo añadir la localidad.
                String pais = Config.readConfigString(context, Config.keyPais);
                String localidad = Config.readConfigString(context, Config.keyLocalidad);

                String searchText= "";

                // Example: query "q", locality "L" and country "P" give "q,L,P"; with an empty
                // locality the text is "q,P".
                if(!localidad.isEmpty())
                    searchText = query_text + "," + localidad + "," + pais;
                else
                    searchText = query_text + "," + pais;


                try {
                    List<Address> addresses = geocoder.getFromLocationName(
                            searchText, 15);
                    for (int i = 0; i < addresses.size(); i++) {
                        Address address = addresses.get(i);
                        // Addresses without any address line report -1 here and are skipped.
                        if (address.getMaxAddressLineIndex() != -1) {
                            geo_search_results.add(new GeoSearchResult(address));
                        }
                    }                                
                } catch (IOException e) {
                    // On a Geocoder IOException the list stays empty, but the trailing entry below
                    // is still added.
                    e.printStackTrace();
                }                                
            }

            // Para cancelar/limpiar, un objeto vacío.---
            Address address = new Address(locale);
            // Appended whether or not anything was found, so any non-empty query yields at least
            // this one row, while empty text yields none.
            geo_search_results.add(new GeoSearchResult(address));
        }
        return geo_search_results;
    }

    /**
     * Builds a text-search URL with the key, the last stored position ranked by distance, Spanish
     * results and the encoded query. Each entry of "results" is mapped to an Address with
     * coordinates and a display string.
     */
    private List<GeoSearchResult> buscarGooglePlacesRest(String input) {
        List<GeoSearchResult> geo_search_results = new ArrayList<GeoSearchResult>();
        HttpURLConnection conn = null;
        StringBuilder jsonResults = new StringBuilder();

        String PLACES_API_BASE = "https://maps.googleapis.com/maps/api/place";
        String TYPE_AUTOCOMPLETE = "/textsearch";
        String OUT_JSON = "/json";
        String API_KEY = Utils.GOOGLE_PLACES_KEY;

        // Stored floats are widened to double; 0 is readConfigFloat's value for an absent key, so
        // it is replaced by a fixed fallback coordinate.
        double lastLat=Config.readConfigFloat(mContext,Config.keyUltimaLatitud);
        double lastLng=Config.readConfigFloat(mContext,Config.keyUltimaLongitud);

        if(lastLat==0)
            lastLat=-34.6037345;

        try {

            if(lastLng==0)
                lastLng=-58.3837591;

            StringBuilder sb = new StringBuilder(PLACES_API_BASE + TYPE_AUTOCOMPLETE + OUT_JSON);
            sb.append("?key=" + API_KEY);

            sb.append("&location=" + Double.toString(lastLat)+ "," + Double.toString(lastLng));
            sb.append("&rankby=distance");
            sb.append("&language=es");

            sb.append("&query=" + URLEncoder.encode(input, "utf8"));

            URL url = new URL(sb.toString());
            conn = (HttpURLConnection) url.openConnection();
            InputStreamReader in = new InputStreamReader(conn.getInputStream());

            // Load the results into a StringBuilder
            int read;
            char[] buff = new char[1024];
            while ((read = in.read(buff)) != -1) {
                jsonResults.append(buff, 0, read);
            }
        } catch (MalformedURLException e) {
            // Any URL or I/O failure returns the empty list, and the finally block still
            // disconnects before that return.
            Log.e("LOG", "Error processing Places API URL", e);
            return geo_search_results;
        } catch (IOException e) {
            Log.e("LOG", "Error connecting to Places API", e);
            return geo_search_results;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }

        Locale locale = new Locale(Locale.getDefault().getLanguage(), Utils.COUNTRY_CODE);

        try {
            // Create a JSON object hierarchy from the results
            JSONObject jsonObj = new JSONObject(jsonResults.toString());
            // A missing "results" array, or any entry lacking geometry, name or formatted_address,
            // throws JSONException; entries already added before that are kept and returned.
            JSONArray predsJsonArray = jsonObj.getJSONArray("results");

            // Extract the Place descriptions from the results
            for (int i = 0; i < predsJsonArray.length(); i++) {
                System.out.println(predsJsonArray.getJSONObject(i).getString("name"));

                JSONObject obj=predsJsonArray.getJSONObject(i);

                Address ad = new Address(locale);
                ad.setLatitude(obj.getJSONObject("geometry").getJSONObject("location").getDouble("lat"));
                ad.setLongitude(obj.getJSONObject("geometry").getJSONObject("location").getDouble("lng"));

                String direccion=obj.getString("formatted_address");

                // Si la dirección no contiene el nombre del lugar le agrego el nombre.
                if(!obj.getString("formatted_address").toLowerCase().contains(obj.getString("name").toLowerCase())){
                    // Reached after a case-insensitive check; e.g. name "Cafe" with
                    // formatted_address "St 1, Town" becomes "Cafe - St 1, Town", and a trailing
                    // ", " plus Utils.COUNTRY is then cut off.
                    direccion = obj.getString("name") + " - " + obj.getString("formatted_address");
                    if(direccion.endsWith(", " + Utils.COUNTRY) || direccion.endsWith(", " + Utils.COUNTRY))
                        direccion=direccion.substring(0,direccion.length()-(", " + Utils.COUNTRY).length());
                }

                // The whole display string goes into thoroughfare, which
                // GeoSearchResult.getAddress prints first; locality is left unset.
                ad.setThoroughfare(direccion);
                GeoSearchResult  result = new GeoSearchResult(ad);

                // Only Places results carry the query; Geocoder results keep the empty default.
                result.setQuerySearch(input);

                geo_search_results.add(result);
            }
        } catch (JSONException e) {
            Log.e("LOG", "Cannot process JSON results", e);
        }
        return  geo_search_results;
    }
}
