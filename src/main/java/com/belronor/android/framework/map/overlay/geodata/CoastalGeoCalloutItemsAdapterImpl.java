/*
 * Builds the marine forecast callout for coastal polygon items, whose text is fetched from a
 * forecast service rather than carried by the items. Because requireLoadOfAdditionData returns
 * true, loadItemsAdditionalData is meant to run first. It starts a worker thread that requests an
 * XML document for the UG codes of all items, parses it with the adapter's
 * CoastalDescriptionParser into mDescription, and posts a finished or failed message to the given
 * handler. getAdapter then builds a list with at most one row, the first item, tinted from that
 * item's polygon fill color and showing mDescription.
 */
package com.belronor.android.framework.map.overlay.geodata;

import android.content.Context;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Parcel;
import android.os.Parcelable;
import android.sax.Element;
import android.sax.ElementListener;
import android.sax.EndTextElementListener;
import android.sax.RootElement;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.belronor.android.framework.R;
import com.belronor.android.framework.map.overlay.geodata.model.GeoOverlayItem;
import com.belronor.android.framework.map.settings.WSIMapSettingsManager;
import com.belronor.android.framework.map.settings.services.WSIMapServicesSettings;
import com.belronor.android.framework.utils.ResourceUtils;
import com.belronor.android.framework.utils.ServerConnectivityUtils;
import com.belronor.android.framework.utils.UnselectableArrayAdapter;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;

class CoastalGeoCalloutItemsAdapterImpl extends AbstractGeoCalloutItemsAdapter {

	private final static String TAG = CoastalGeoCalloutItemsAdapterImpl.class
			.getSimpleName();

	/**
	 * Appended after the service URL and service ID, and before the comma-separated UG codes, in
	 * the request built by createDescriptionRequestURL.
	 */
	private static final String DESCRIPTION_REQUEST_URL_SUFFIX = "/Marine/Forecast/";

	/**
	 * Forecast text last parsed by the worker thread. It stays null until a load completes, and it
	 * is the text of every row getView builds.
	 */
	private String mDescription = null;

	/**
	 * One parser per adapter, reused across loads; its root listener clears earlier text whenever
	 * a new document starts.
	 */
	private CoastalDescriptionParser mDescriptionParser;

	CoastalGeoCalloutItemsAdapterImpl(List<GeoOverlayItem> items) {
		super(items);
		mDescriptionParser = new CoastalDescriptionParser();
	}

	/**
	 * Parcel constructor used by CREATOR. The parser is not parcelled, so a fresh one is built
	 * here, and the field initializer leaves mDescription null again after super runs.
	 */
	private CoastalGeoCalloutItemsAdapterImpl(Parcel source) {
		super(source);
		mDescriptionParser = new CoastalDescriptionParser();
	}

	public static final Parcelable.Creator<CoastalGeoCalloutItemsAdapterImpl> CREATOR = new Parcelable.Creator<CoastalGeoCalloutItemsAdapterImpl>() {
		public CoastalGeoCalloutItemsAdapterImpl createFromParcel(Parcel source) {
			return new CoastalGeoCalloutItemsAdapterImpl(source);
		}

		public CoastalGeoCalloutItemsAdapterImpl[] newArray(int size) {
			return new CoastalGeoCalloutItemsAdapterImpl[size];
		}
	};

	@Override
	public boolean requireLoadOfAdditionData() {
		return true;
	}

	@Override
	public String getCalloutTitle(Resources res) {
		return res.getString(R.string.geo_callout_marine_forecast_title);
	}

	@Override
	public int getCalloutContentLayout() {
		return R.layout.geo_callout_coastal_content_layout;
	}

	@Override
	public void loadItemsAdditionalData(final Handler uiHandler,
			final WSIMapSettingsManager settingsManager) {
		// Network and parsing run off the calling thread; results reach the UI only as messages on
		// uiHandler.
		Thread t = new Thread() {
			@Override
			public void run() {
				// Any failure lands in the catch below and is reported as a failed update,
				// including the IllegalArgumentException that createDescriptionRequestURL throws
				// for empty settings.
				try {
					ServerConnectivityUtils.loadAndParseXml(
							createDescriptionRequestURL(settingsManager),
							mDescriptionParser.getContentHandler(), false);
					mDescription = mDescriptionParser.getDescription();
					// inform UI thread about the loading result
					if (TextUtils.isEmpty(mDescription)){
						uiHandler.sendEmptyMessage(GEO_COLLECTION_ADDITIONAL_DATA_UPDATE_FAILED);
					}else{
						uiHandler.sendEmptyMessage(GEO_COLLECTION_ADDITIONAL_DATA_UPDATE_FINISHED);
					}
				} catch (Exception e) {
					Log.e(TAG,
							"loadItemsAdditionalData :: Error while obtaining coastal description.",
							e);
					uiHandler
							.sendEmptyMessage(GEO_COLLECTION_ADDITIONAL_DATA_UPDATE_FAILED);
				}
			}
		};
		t.start();
	}

	@Override
	public ListAdapter getAdapter(Context context,
			WSIMapSettingsManager settingsManager) {
		ListAdapter adapter;
		// An empty item list gives an adapter with no rows. Otherwise only the first item gets a
		// row, which shows the one description fetched for all items' codes.
		if (mItems.size() == 0) {
			adapter = new CoastalGeoCalloutListAdapter(context,
					R.layout.geo_callout_coastal_list_item,
					R.id.geo_callout_costal_desc, mItems);
		} else {
			GeoOverlayItem coi = mItems.get(0);
			List<GeoOverlayItem> coiList = new ArrayList<GeoOverlayItem>(1);
			coiList.add(coi);
			adapter = new CoastalGeoCalloutListAdapter(context,
					R.layout.geo_callout_coastal_list_item,
					R.id.geo_callout_costal_desc, coiList);

		}
		return adapter;
	}

	/**
	 * Builds the request from the service URL, then the service ID, then the suffix, then each
	 * item's UG code with commas only between codes. For codes A and B it ends in
	 * "/Marine/Forecast/A,B". Throws if either setting is empty, and every item must be a coastal
	 * polygon.
	 */
	private String createDescriptionRequestURL(WSIMapSettingsManager settingsManager) {
		WSIMapServicesSettings servicesSettings = settingsManager.getSettings(WSIMapServicesSettings.class);
		String serviceUrl = servicesSettings.getServicesUrl();
		String servicesId = servicesSettings.getServiceId();
		
		if (TextUtils.isEmpty(serviceUrl) || TextUtils.isEmpty(servicesId)) {
			throw new IllegalArgumentException(
					"Service URL and service ID can't be empty: serviceUrl = "
							+ serviceUrl + "; servicesId = " + servicesId);
		}

		StringBuilder sb = new StringBuilder();
		sb.append(serviceUrl).append(servicesId)
				.append(DESCRIPTION_REQUEST_URL_SUFFIX);
		for (int i = 0; i < mItems.size(); i++) {
			sb.append(mItems.get(i).getGeoObject().asCoastalPolygon()
					.getUgCode());
			if (i < (mItems.size() - 1)) {
				sb.append(",");
			}
		}
		return sb.toString();
	}

	/**
	 * Maps the SAX document onto the description: only ReportText elements under Forecast under
	 * the Marine root contribute text, in document order.
	 */
	private static class CoastalDescriptionParser {

		private StringBuilder description = null;

		private static final String E_MARINE = "Marine";
		private static final String E_FORECAST = "Forecast";
		private static final String E_REPORT_TEXT = "ReportText";

		private RootElement root;

		public CoastalDescriptionParser() {
			initParser();
			description = new StringBuilder();
		}

		public String getDescription() {
			return description.toString();
		}

		public ContentHandler getContentHandler() {
			return root.getContentHandler();
		}

		protected void initParser() {
			root = new RootElement(E_MARINE);
			// Clearing at the start of each Marine root keeps text from an earlier load out of the
			// next result.
			root.setElementListener(new ElementListener() {

				@Override
				public void end() {
				}

				@Override
				public void start(Attributes attributes) {
					description.delete(0, description.length());
				}
			});
			Element reportText = root.getChild(E_FORECAST).getChild(
					E_REPORT_TEXT);
			// Text from several Forecast entries is concatenated with no separator.
			reportText.setEndTextElementListener(new EndTextElementListener() {

				@Override
				public void end(String body) {
					description.append(body);
				}
			});
		}
	}

	private class CoastalGeoCalloutListAdapter extends
			UnselectableArrayAdapter<GeoOverlayItem> {

		/**
		 * Alpha on the 0 to 255 scale, so row tints are about half transparent.
		 */
		private static final int ROW_BACKGROUND_ALPHA = 128;

		public CoastalGeoCalloutListAdapter(Context context, int resource,
				int textViewResourceId, List<GeoOverlayItem> items) {
			super(context, resource, textViewResourceId, items);
		}

		/**
		 * Tints the row with the item's fill color at alpha 128. The text color is then derived
		 * from that tint blended over the callout background color, so it follows what is actually
		 * drawn. Every row gets the same mDescription text.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = super.getView(position, convertView, parent);
			GeoOverlayItem item = getItem(position);
			int backgroundColor = ResourceUtils.applyAlpha(item.asPolygonOverlayItem().getStyle().fillColor,ROW_BACKGROUND_ALPHA);
			View row = view.findViewById(R.id.gc_coastal_row);
			row.setBackgroundColor(backgroundColor);
			int callOutBackColor =  getContext().getResources().getColor(R.color.geo_callout_background);
			int blendedColor = ResourceUtils.blendColors(backgroundColor, callOutBackColor);
			int textColor = ResourceUtils.getTextColor(blendedColor);
			TextView desc = ((TextView)view.findViewById(R.id.geo_callout_costal_desc));
			desc.setTextColor(textColor);
			desc.setText(mDescription);
			return view;
		}
	}
}
