/*
 * Lets the user pick extra trip options from a checklist and hands the choices back to the calling
 * activity. onCreate builds four option items, all initially unchecked, and shows them through a
 * custom adapter. Each checkbox click writes its new state into the item object bound to that row.
 * The accept handler reads those same objects, puts one boolean extra per option into the result
 * intent, and then closes the activity.
 */
package com.galnotor.pasajero.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ListView;

import com.galnotor.pasajero.R;

import java.util.ArrayList;

public class MoreOptionsActivity extends AppCompatActivity {

    private MoreOptionsCustomAdapter dataAdapter = null;
    private ListView listView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_more_options);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setIcon(R.drawable.ic_logo);

        displayListView();
    }

    private void displayListView() {

        // Each item gets a localized label, a key string and an initial unchecked state, so the
        // list always opens with nothing selected.
        ArrayList<lst_item_class> optionsList = new ArrayList<lst_item_class>();
        lst_item_class option = new lst_item_class(getString(R.string.aeropuerto), "aeropuerto",false);
        optionsList.add(option);
        option = new lst_item_class(getString(R.string.playas), "playas",false);
        optionsList.add(option);
        option = new lst_item_class(getString(R.string.aire_acondicionado), "aire_acondicionado", false);
        optionsList.add(option);
        option = new lst_item_class(getString(R.string.acepta_mascota), "acepta_mascota", false);
        optionsList.add(option);

        //create an MoreOptionsCustomAdapter from the arraylist
        dataAdapter = new MoreOptionsCustomAdapter(this, R.layout.list_item_more_options, optionsList);
        // Assign adapter to ListView
        listView = (ListView) findViewById(R.id.lst_more_options);
        listView.setAdapter(dataAdapter);
    }

    //Aceptar
    public void btnMoreOptionsAceptar_Click(View v) {
        // One boolean extra is added per option, so unchecked options still arrive as false rather
        // than being absent from the intent.
        Intent returnIntent = new Intent();
        MoreOptionsCustomAdapter adapter = (MoreOptionsCustomAdapter) listView.getAdapter();
        for (int i=0; i<adapter.myOptionsList.size(); i++) {
            lst_item_class option = adapter.myOptionsList.get(i);
            returnIntent.putExtra(option.getParamName(), option.isSelected());
        }
        // RESULT_OK tells the caller the extras are valid; finishing here closes the screen only
        // after the result is set.
        setResult(RESULT_OK, returnIntent);
        finish();
    }


    @Override
    public void onBackPressed() {
        // The default back handling finishes without calling setResult, so the caller receives
        // RESULT_CANCELED and no option extras.
        super.onBackPressed();
    }


    private class MoreOptionsCustomAdapter extends ArrayAdapter<lst_item_class> {
        /**
         * It is filled with the same item objects as the list given to super, so selections made
         * through checkbox tags are visible when the accept handler reads this list.
         */
        private ArrayList<lst_item_class> myOptionsList = new ArrayList<lst_item_class>();
        private class ViewHolder {
            CheckBox name;
        }

        public MoreOptionsCustomAdapter(MoreOptionsActivity context, int listItemMoreOptions, ArrayList<lst_item_class> optionsList) {
            super(context, listItemMoreOptions, optionsList);
            this.myOptionsList.addAll(optionsList);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            // Only new rows are inflated and given a click listener; recycled rows reuse their
            // holder from the view tag.
            if (convertView == null) {
                LayoutInflater vi = (LayoutInflater)getSystemService(
                        Context.LAYOUT_INFLATER_SERVICE);
                convertView = vi.inflate(R.layout.list_item_more_options, null);
                holder = new ViewHolder();
                holder.name = (CheckBox) convertView.findViewById(R.id.lst_more_options_check);
                convertView.setTag(holder);
                holder.name.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        CheckBox cb = (CheckBox) v;
                        // The tag is reassigned on every bind, so a recycled checkbox updates the
                        // item of the row it currently shows.
                        lst_item_class lst = (lst_item_class) cb.getTag();
                        lst.setSelected(cb.isChecked());
                    }
                });
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            lst_item_class st = myOptionsList.get(position);
            // A recycled checkbox still shows the previous row's state, so it is reset from the
            // item; setChecked does not fire the click listener.
            holder.name.setChecked(st.isSelected());
            holder.name.setText(st.getName());
            holder.name.setTag(st);
            return convertView;
        }
    }

}
