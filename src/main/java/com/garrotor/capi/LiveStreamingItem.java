/*
 * Holds how a live stream is delivered, as a method and a value, plus the weekly day parts in
 * which it is on air. parse reads a live_streaming element and hands each live_streaming_daypart
 * child to LiveStreamingDayPart.parse. save and load persist only the method and value, while the
 * Parcel form also carries the day parts. isLiveStreamingAvailable reports whether the current
 * time falls in any day part.
 */
package com.garrotor.capi;

import android.content.ContentValues;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class LiveStreamingItem implements Parcelable
{
	private static final String LIVE_STREAMING = "live_streaming";
	private static final String METHOD = "method";
	private static final String LIVE_STREAMING_DELIVERY = "live_streaming_delivery";
	private static final String DELIVERY_VALUE = "deliveryValue";
	private static final String LIVE_STREAMING_DAYPART = "live_streaming_daypart";

	// Live Streaming
	private String deliveryMethod;
	private String deliveryValue;
	/**
	 * Starts as an empty list so parse can append to it and the Parcel constructor can fill it;
	 * setDayParts replaces the reference.
	 */
	private List<LiveStreamingDayPart> dayParts = new ArrayList<LiveStreamingDayPart>( 0 );

	public LiveStreamingItem()
	{
	}

	public String getDeliveryMethod()
	{
		return deliveryMethod;
	}

	public void setDeliveryMethod( String deliveryMethod )
	{
		this.deliveryMethod = deliveryMethod;
	}

	public String getDeliveryValue()
	{
		return deliveryValue;
	}

	public void setDeliveryValue( String deliverYalue )
	{
		this.deliveryValue = deliverYalue;
	}

	public List<LiveStreamingDayPart> getDayParts()
	{
		return dayParts;
	}

	public void setDayParts( List<LiveStreamingDayPart> liveParts )
	{
		this.dayParts = liveParts;
	}

	/* package */void save( ContentValues value )
	{
		value.put( METHOD, deliveryMethod );
		value.put( DELIVERY_VALUE, deliveryValue );
	}

	/* package */void load( ValueSource values )
	{
		deliveryMethod = values.getValue( METHOD, null );
		deliveryValue = values.getValue( DELIVERY_VALUE, null );

	}

	/* package */void parse( XmlPullParser parser ) throws XmlPullParserException, IOException
	{
		// Expects to start on the live_streaming start tag and loops until the parser stands on
		// the matching end tag.
		Logger.assertTrue( parser.getName( ).equals( LIVE_STREAMING ) && parser.getEventType( ) == XmlPullParser.START_TAG );

		int event;

		while( true )
		{
			event = parser.getEventType( );
			if( ( event == XmlPullParser.END_TAG ) && parser.getName( ).equals( LIVE_STREAMING ) ) break;

			// nextTag moves to the next start or end tag, skipping whitespace. After a day part,
			// whose parse stops on its own end tag, this step moves past that tag.
			event = parser.nextTag( );

			if( event == XmlPullParser.START_TAG )
			{
				String name = parser.getName( );
				if( name.equals( LIVE_STREAMING_DELIVERY ) )
				{
					setDeliveryMethod( parser.getAttributeValue( null, METHOD ) );
				}
				else if( name.equals( DELIVERY_VALUE ) )
				{
					// Ends with </deliveryValue>
					setDeliveryValue( parser.nextText( ).trim( ) );
				}
				// Handling Live Streaming day parts
				else if( name.equals( LIVE_STREAMING_DAYPART ) )
				{
					LiveStreamingDayPart e = new LiveStreamingDayPart( );
					e.parse( parser );
					dayParts.add( e );
				}
			}
		}
	}

	public static final Creator<LiveStreamingItem> CREATOR = new Creator<LiveStreamingItem>()
			{
		@Override
		public LiveStreamingItem createFromParcel( Parcel source )
		{
			return new LiveStreamingItem( source );
		}

		@Override
		public LiveStreamingItem[] newArray( int size )
		{
			return new LiveStreamingItem[ size ];
		}
			};

			private LiveStreamingItem( Parcel in )
			{
				deliveryMethod = in.readString( );
				deliveryValue = in.readString( );

				// dayParts is already an empty list from its initializer, so readList fills it in
				// the order writeList wrote it.
				in.readList( dayParts, LiveStreamingDayPart.class.getClassLoader( ) );

			}

			@Override
			public int describeContents()
			{
				return 0;
			}

			@Override
			public void writeToParcel( Parcel dest, int flags )
			{
				dest.writeString( deliveryMethod );
				dest.writeString( deliveryValue );
				dest.writeList( dayParts );

			}

			/**
			 * Returns false for an empty list; otherwise returns true at the first day part whose
			 * window holds the current time.
			 */
			public boolean isLiveStreamingAvailable()
			{
				for( LiveStreamingDayPart dayPart : this.dayParts )
				{
					if( dayPart.isLiveStreamAvailable( ) )
					{
						return true;
					}
				}

				return false;
			}
}
