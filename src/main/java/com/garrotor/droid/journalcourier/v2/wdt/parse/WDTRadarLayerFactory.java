/*
 * Builds the list of map overlay layers from the products array in a bundled asset plist.
 * loadPropertyList opens the asset and PListParser turns it into a tree. parseLayers then reads
 * id, layerName and layerStyle from each array element and resolves a display name from string
 * resources.
 */
package com.garrotor.droid.journalcourier.v2.wdt.parse;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Resources;

import com.garrotor.droid.journalcourier.v2.wdt.model.WDTLayer;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class WDTRadarLayerFactory {
    private static final String FILE = "plist/WDTMapOverlays.plist";
    private static final String ARRAY_NAME = "products";
    private static final String KEY_ID = "id";
    private static final String KEY_LAYER_STYLE = "layerStyle";
    private static final String KEY_LAYER_NAME = "layerName";
    private static final String RESOURCE_STRING = "string";

    private static InputStream loadPropertyList(Context context) {
        // Returns null when the asset cannot be opened; the error is only printed.
        InputStream is = null;
        AssetManager asset = context.getAssets();

        try {
            is = asset.open(FILE);
        } catch (IOException e) {
            e.printStackTrace();
        }

        return is;
    }

    public static ArrayList<WDTLayer> parseLayers(Context context) {
        PListParser parser = new PListParser(loadPropertyList(context));
        ArrayList<WDTLayer> out = new ArrayList<WDTLayer>();

        // getArraySize returns -1 when products is missing, so the loop then adds nothing.
        for (int i = 0; i < parser.getArraySize(ARRAY_NAME); i++) {
            int id;
            WDTLayer layer = new WDTLayer();

            layer.setId(parser.getArrayString(ARRAY_NAME, i, KEY_ID));
            layer.setLayerName(parser.getArrayString(ARRAY_NAME, i, KEY_LAYER_NAME));
            layer.setLayerStyle(parser.getArrayString(ARRAY_NAME, i, KEY_LAYER_STYLE));

            try {
                // The id doubles as a string resource name. getIdentifier returns 0 for an unknown
                // name, getString(0) then throws NotFoundException, and the display name falls
                // back to the raw id.
                id = context.getResources().getIdentifier(layer.getId(), RESOURCE_STRING, context.getPackageName());
                layer.setDisplayName(context.getResources().getString(id));
            } catch (Resources.NotFoundException e) {
                layer.setDisplayName(layer.getId());
            }

            out.add(layer);
        }

        return out;
    }
}
