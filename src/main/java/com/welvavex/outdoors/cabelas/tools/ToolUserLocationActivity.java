/*
 * Lists the user's saved locations from a database cursor, marks the preferred one with a check
 * box, and lets the user pick, add or delete locations. Picking a row or its check box stores it
 * as preferred and finishes with RESULT_OK and the chosen id under "locationId". Deleting takes
 * two steps: the id is parked in locationToDelete, alert 16 is shown, and the result for request
 * 16 performs or cancels the delete. The cursor is deactivated on pause, requeried on resume and
 * after changes, and closed on destroy. The row with id 0 stands for the current location and
 * cannot be deleted.
 */
package com.welvavex.outdoors.cabelas.tools;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.welvavex.mobile.android.dialogs.AddLocationDialog;
import com.welvavex.mobile.android.locations.UserLocation;
import com.welvavex.mobile.android.locations.UserLocationManager;
import com.welvavex.outdoors.cabelas.R;

public class ToolUserLocationActivity extends ToolbarBaseActivity
{
    
    //----------- internal memory members -------------
    private final UserLocation  currentLocation   = new UserLocation(0, "<Current Location>", 0, 0, null);
    private Cursor              locationCursor;
    private ListView            locationListView;
    /**
     * Id awaiting confirmation; set back to -1 after each confirm or cancel.
     */
    private long                locationToDelete;
    private UserLocationManager locationManager;
    private UserLocation        preferredLocation;
    
    @Override
    protected String getViewTitle()
    {
        return getString(R.string.locations);
    }
    
    @Override
    protected String getToolName()
    {
        return null;
    }
    
    @Override
    protected int toolViewLayout()
    {
        return R.layout.tool_locations;
    }
    
    @Override
    protected void addToolbarButtons()
    {
        configureButton(R.id.button1, R.drawable.button_add, -1);
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        locationManager = getCabelasApplication().getUserLocationManager();
        preferredLocation = locationManager.getPreferredLocation();
        // A null preference becomes the placeholder so later getId comparisons always have an
        // object.
        if (preferredLocation == null)
        {
            preferredLocation = currentLocation;
        }
        
        setupListView();
    }
    
    @Override
    public void button1Clicked(View sender)
    {
        // Id 15 is built in onCreateDialog as the add dialog, whose dismissal requeries the list.
        showDialog(15);
        tracker.send(new HitBuilders.EventBuilder().setLabel("Add Location Dialog").build());
    }
    
    private void reallyDeleteLocation(final long locationId)
    {
        // The guard reads the field while the delete uses the argument; the only caller passes the
        // field itself. Deleting the preferred location resets the preference to 0, the current
        // location.
        if (locationToDelete != -1)
        {
            locationManager.deleteLocation(locationId);
            if (locationId == preferredLocation.getId())
            {
                locationManager.setPreferredLocation(0);
                preferredLocation = currentLocation;
            }
            updateList();
        }
        locationToDelete = -1;
    }
    
    private void deleteLocation(final long locationId)
    {
        // The id is stored first because the confirmation comes back later through
        // onActivityResult with request 16.
        locationToDelete = locationId;
        showAlertDialog(16, R.string.delete, R.string.delete_location_title, R.string.ok,
                R.string.cancel_button);
    }
    
    private void setPreferredLocation(final long locationId)
    {
        // Choosing a location also ends the screen; the caller reads the id from the result
        // intent.
        locationManager.setPreferredLocation(locationId);
        
        Intent result = new Intent();
        result.putExtra("locationId", locationId);
        setResult(Activity.RESULT_OK, result);
        
        finish();
    }
    
    @Override
    public void onPause()
    {
        super.onPause();
        if (locationCursor != null)
        {
            // The cursor is released while hidden and refilled on resume so changes made elsewhere
            // appear.
            locationCursor.deactivate();
        }
    }
    
    @Override
    public void onResume()
    {
        super.onResume();
        if (locationCursor != null)
        {
            locationCursor.requery();
        }
    }
    
    @Override
    public void onDestroy()
    {
        if (locationCursor != null)
        {
            // Closed before the base teardown; the adapter still references this cursor.
            locationCursor.close();
        }
        super.onDestroy();
    }
    
    private void locationSelected(long id)
    {
        setPreferredLocation(id);
    }
    
    private void updateList()
    {
        if (locationCursor != null)
        {
            locationCursor.requery();
        }
    }
    
    private void setupListView()
    {
        locationCursor = locationManager.getLocationsCursor();
        locationListView = (ListView) findViewById(R.id.location_list);
        
        locationListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // The id is the adapter's row id, which becomes the preferred location.
                locationSelected(id);
            }
            
        });
        
        SimpleCursorAdapter sca = new SimpleCursorAdapter(this, R.layout.item_location_checkable, locationCursor,
                new String[] { "name" }, new int[] { R.id.location_name })
        {
            
            @Override
            public View getView(int position, View convertView, ViewGroup parent)
            {
                
                // Recycled rows are reused; new ones are inflated without a parent.
                View v = convertView;
                
                if (v == null)
                {
                    LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    v = vi.inflate(R.layout.item_location_checkable, null);
                }
                
                TextView tv = (TextView) v.findViewById(R.id.location_name);
                final CheckBox cb = (CheckBox) v.findViewById(R.id.default_check);
                final ImageButton deleteButton = (ImageButton) v.findViewById(R.id.delete_button);
                
                // getView is overridden, so the cursor is positioned by hand and column 0 read as
                // the id, column 1 as the name.
                locationCursor.moveToPosition(position);
                final long locationId = locationCursor.getLong(0);
                
                // Listeners are reset on every bind so a recycled row never keeps another row's
                // id.
                cb.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        setPreferredLocation(locationId);
                    }
                });
                
                // Row 0 shows the placeholder's name and no delete button, and is checked when the
                // preference is the placeholder; e.g. with nothing stored, row 0 is the checked
                // one.
                if (locationId == 0)
                {
                    deleteButton.setVisibility(View.INVISIBLE);
                    tv.setText(currentLocation.getName());
                    cb.setChecked(currentLocation.getId() == preferredLocation.getId());
                } 
                else
                {
                    tv.setText(locationCursor.getString(1));
                    cb.setChecked(locationId == preferredLocation.getId());
                    
                    deleteButton.setVisibility(View.VISIBLE);
                    deleteButton.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View view)
                        {
                            deleteLocation(locationId);
                        }
                    });
                }
                
                return v;
            }
            
        };
        
        locationListView.setAdapter(sca);
    }
    
    @Override
    public Dialog onCreateDialog(int id)
    {
        Dialog result;
        switch (id)
        {
            case 15:
            	// The dialog gets the manager so it can add entries, and the dismiss listener
            	// requeries the cursor so a new location shows at once.
            	AddLocationDialog dlg = new AddLocationDialog(this);
                result = dlg;
                dlg.setLocationManager(locationManager);
                dlg.setOnDismissListener(new DialogInterface.OnDismissListener()
                {
                    @Override
                    public void onDismiss(DialogInterface dialog)
                    {
                        updateList();
                    }
                });
                break;
            default:
                result = super.onCreateDialog(id);
                
        }
        
        return result;
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode)
        {
            // Only result 2 confirms the delete; any other result clears the pending id.
            case 16:
            if (resultCode == 2)
                    {
                        reallyDeleteLocation(locationToDelete);
                    } else
                    {
                locationToDelete = -1;
                    }
                    break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
        }
        
    }
    
}
