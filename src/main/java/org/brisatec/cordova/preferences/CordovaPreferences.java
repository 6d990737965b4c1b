/*
 * Exposes the app's Cordova preferences to JavaScript: "get" returns one value by name, and "all"
 * returns every preference as one JSON object.
 */
package org.brisatec.cordova.preferences;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaArgs;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONException;
import org.json.JSONObject;

public class CordovaPreferences extends CordovaPlugin {

    @Override
    public boolean execute(String action, CordovaArgs args, CallbackContext context) throws JSONException {
        if(action.equals("get")) {
            // The first argument is the preference name; a missing preference yields an empty
            // string rather than null.
            String value = preferences.getString(args.getString(0), "");
            context.sendPluginResult(new PluginResult(PluginResult.Status.OK, value));
            return true;
        }
        if(action.equals("all")) {
            // The map from getAll is wrapped in a JSONObject so it reaches JavaScript as one
            // object.
            context.sendPluginResult(new PluginResult(PluginResult.Status.OK, new JSONObject(preferences.getAll())));
            return true;
        }
        // Returning false for any other action tells Cordova the action is unknown.
        return false;
    }
    
}
