/*
 * Represents one weekly live-streaming window: a day name plus start and end times written as
 * "hours:minutes[:zone]". Each time setter stores the raw string and derives numeric hours and
 * minutes plus an "hours:minutes" form. If no zone is held yet, it also takes the text after the
 * last colon as the zone. Values arrive through parse from a live_streaming_daypart element,
 * through load from a ValueSource, or from a Parcel; save writes back only the three raw strings.
 * isLiveStreamAvailable compares the current time with the window placed on this week's matching
 * day.
 */
package com.garrotor.capi;

import android.content.ContentValues;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.io.IOException;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class LiveStreamingDayPart implements Parcelable
{
	private static final String LIVE_STREAMING_DAYPART = "live_streaming_daypart";
	private static final String DAY = "day";
	private static final String FROM_TIME = "fromTime";
	private static final String TO_TIME = "toTime";

	private String day;
	/**
	 * Holds a Calendar.SUNDAY..SATURDAY value from DayOfWeek, or 0 when the day name is missing or
	 * unknown.
	 */
	private int dayOfWeek; //integer representation of day
	private int fromHours;
	private int fromMinutes;
	private String fromTimeStr;
	private int toHours;
	private int toMinutes;
	private String toTimeStr;
	/**
	 * Zone id for the window, taken from whichever time string supplies one first; later setters
	 * keep it.
	 */
	private String gmtStr;
	private String fromTimeClean;
	private String toTimeClean;

	public LiveStreamingDayPart()
	{
	}

	public String getDay()
	{
		return this.day;
	}

	/**
	 * Keeps dayOfWeek in step with the name; for example, "friday" gives Calendar.FRIDAY (6).
	 */
	void setDay( String day )
	{
		this.day = day;

		this.dayOfWeek = DayOfWeek.getIntValue( day );
	}

	public int getDayOfWeek()
	{
		return this.dayOfWeek;
	}

	public int getFromHours()
	{
		return this.fromHours;
	}

	public int getFromMinutes()
	{
		return this.fromMinutes;
	}

	public int getToHours()
	{
		return toHours;
	}

	public int getToMinutes()
	{
		return toMinutes;
	}

	public String getFromTimeStr()
	{
		return fromTimeStr;
	}

	void setFromTimeStr( String fromTimeStr )
	{
		this.fromTimeStr = fromTimeStr;

		this.fromTimeClean = cleanupTime( fromTimeStr );

		if( !TextUtils.isEmpty( fromTimeStr ) )
		{
			this.fromHours = parseUnit( fromTimeStr, false );
			this.fromMinutes = parseUnit( fromTimeStr, true );

			// Only the first time string that supplies zone text sets gmtStr. For example,
			// "9:00:GMT+2" for the start and "17:00:GMT+3" for the end leaves GMT+2 for both.
			if( TextUtils.isEmpty( gmtStr ) )
			{
				this.gmtStr = parseGmtStr( fromTimeStr );
			}
		}
	}

	public String getToTimeStr()
	{
		return toTimeStr;
	}

	public String getGmString()
	{
		return gmtStr;
	}

	public String getCleanFromTime()
	{
		return fromTimeClean;
	}

	public String getCleanToTime()
	{
		return toTimeClean;
	}

	void setToTimeStr( String toTimeStr )
	{
		this.toTimeStr = toTimeStr;

		this.toTimeClean = cleanupTime( toTimeStr );

		if( !TextUtils.isEmpty( toTimeStr ) )
		{
			this.toHours = parseUnit( toTimeStr, false );
			this.toMinutes = parseUnit( toTimeStr, true );

			if( TextUtils.isEmpty( gmtStr ) )
			{
				this.gmtStr = parseGmtStr( toTimeStr );
			}
		}
	}

	private int parseUnit( String value, boolean parseMinutes )
	{
		int location = 0;
		if( parseMinutes )
			location = 1;

		int units = 0;

		// Expects "hours:minutes[:timezone]"; a malformed number is logged
		// and yields 0
		String[] times = value.split( ":" );
		try
		{
			// Example: "9:30:GMT+2" gives 9 for hours and 30 for minutes. A bare "9" has no second
			// part and leaves minutes at 0.
			if( times.length > location )
				units = Integer.valueOf( times[ location ] );

		}
		catch( NumberFormatException nfe )
		{
			Logger.logWarning( "parseUnit: " + nfe.getMessage( ) );
		}

		return units;
	}

	private String parseGmtStr( String value )
	{
		String strRet = null;

		try
		{
			// Example: "10:30:GMT+2" gives "GMT+2", and a string with no colon gives null.
			int index = value.lastIndexOf( ":" );
			if( index > -1 )
			{
				strRet = value.substring( index + 1 );
			}
		}
		catch( IndexOutOfBoundsException iobe )
		{
			Logger.logWarning( "parseGmtStr: " + iobe.getMessage( ) );
		}

		return strRet;
	}

	private String cleanupTime( String value )
	{
		// Reduces "hours:minutes[:timezone]" to "hours:minutes"
		String time = "";
		String[] times = value == null ? new String[ 0 ] : value.split( ":" );
		try
		{
			// Example: "9:30:GMT+2" becomes "9:30", "9" becomes "9:00", and null gives an empty
			// string.
			if( times.length > 1 )
			{
				time = String.format( "%s:%s", times[ 0 ], times[ 1 ] );
			}
			else if( times.length > 0 )
			{
				time = String.format( "%s:00", times[ 0 ] );
			}
		}
		catch( IndexOutOfBoundsException iobe )
		{
			Logger.logWarning( "cleanupTime: " + iobe.getMessage( ) );
		}
		return time;
	}

	public boolean isLiveStreamAvailable()
	{
		if( TextUtils.isEmpty( this.gmtStr ) )
		{
			// no time zone was parsed, fall back to GMT
			this.gmtStr = "0";
		}

		// The current instant comes from the device zone, while the window bounds are built in the
		// part's own zone, so the comparison is between absolute times.
		GregorianCalendar myCalendar = (GregorianCalendar) GregorianCalendar.getInstance( TimeZone.getDefault( ) );
		myCalendar.setFirstDayOfWeek( Calendar.SUNDAY );
		long myTime = myCalendar.getTimeInMillis( );
		int dayOfMonth = getCorrectDayOfMonth( myCalendar, this.dayOfWeek );

		GregorianCalendar startCalendar = ( GregorianCalendar )GregorianCalendar.getInstance( TimeZone.getTimeZone( this.gmtStr ) );
		startCalendar.setFirstDayOfWeek( Calendar.SUNDAY );
		// The window is placed on the date of the target weekday in the current week, found by
		// getCorrectDayOfMonth. Out-of-range day numbers such as 0 or 32 are rolled into the
		// neighbouring month by the lenient calendar.
		startCalendar.set( Calendar.DAY_OF_MONTH, dayOfMonth );
		startCalendar.set( Calendar.HOUR_OF_DAY, this.fromHours );
		startCalendar.set( Calendar.MINUTE, this.fromMinutes );
		startCalendar.set( Calendar.SECOND, 0 );
		startCalendar.set( Calendar.MILLISECOND, 0 );

		GregorianCalendar endCalendar = ( GregorianCalendar )GregorianCalendar.getInstance( TimeZone.getTimeZone( this.gmtStr ) );
		endCalendar.setFirstDayOfWeek( Calendar.SUNDAY );
		endCalendar.set( Calendar.DAY_OF_MONTH, dayOfMonth );
		endCalendar.set( Calendar.HOUR_OF_DAY, this.toHours );
		endCalendar.set( Calendar.MINUTE, this.toMinutes );
		endCalendar.set( Calendar.SECOND, 0 );
		endCalendar.set( Calendar.MILLISECOND, 0 );

		long startTime = startCalendar.getTimeInMillis( );
		long endTime = endCalendar.getTimeInMillis( );

		// Start is inclusive and end exclusive; for example, a 9:00-17:00 window matches at 9:00
		// but not at 17:00.
		return ( myTime >= startTime && myTime < endTime );
	}

	/**
	 * Moves from today's day of month to the target weekday inside the Sunday-first week, except
	 * that a Sunday target moves forward to the coming Sunday. Example with today Wednesday the
	 * 10th: Monday gives 8, Friday gives 12, Sunday gives 14 and Wednesday gives 10.
	 */
	private int getCorrectDayOfMonth( GregorianCalendar myCalendar, int dayOfWeek )
	{
		int myDayOfMonth = myCalendar.get( Calendar.DAY_OF_MONTH );
		int myDayOfWeek = myCalendar.get( Calendar.DAY_OF_WEEK );

		if( dayOfWeek != myDayOfWeek )
		{

			if( Calendar.SUNDAY == dayOfWeek )
			{
				int diff = 0;

				switch( myDayOfWeek )
				{
				case Calendar.MONDAY:
					diff = 6;
					break;
				case Calendar.TUESDAY:
					diff = 5;
					break;
				case Calendar.WEDNESDAY:
					diff = 4;
					break;
				case Calendar.THURSDAY:
					diff = 3;
					break;
				case Calendar.FRIDAY:
					diff = 2;
					break;
				case Calendar.SATURDAY:
					diff = 1;
					break;

				}

				myDayOfMonth += diff;

			}
			else if( dayOfWeek < myDayOfWeek )
			{
				int dayDiff = myDayOfWeek - dayOfWeek;

				myDayOfMonth -= dayDiff;
			}
			else
			{
				int dayDiff = dayOfWeek - myDayOfWeek;

				myDayOfMonth += dayDiff;

			}
		}

		return myDayOfMonth;
	}

	/**
	 * The private constructor reads fields in exactly the order writeToParcel writes them, so the
	 * two must change together.
	 */
	public static final Creator<LiveStreamingDayPart> CREATOR = new Creator<LiveStreamingDayPart>()
			{
		@Override
		public LiveStreamingDayPart createFromParcel( Parcel source )
		{
			return new LiveStreamingDayPart( source );
		}

		@Override
		public LiveStreamingDayPart[] newArray( int size )
		{
			return new LiveStreamingDayPart[ size ];
		}
			};

			private LiveStreamingDayPart( Parcel in )
			{
				day = in.readString( );
				dayOfWeek = in.readInt( );
				fromHours = in.readInt( );
				fromMinutes = in.readInt( );
				fromTimeStr = in.readString( );
				toHours = in.readInt( );
				toMinutes = in.readInt( );
				toTimeStr = in.readString( );
				gmtStr = in.readString( );
				fromTimeClean = in.readString( );
				toTimeClean = in.readString( );
			}

			/* package */void load( ValueSource values )
			{
				// The start time is applied before the end time, so the start's zone text wins
				// when both carry one.
				setDay( values.getValue( DAY, null ) );
				setFromTimeStr( values.getValue( FROM_TIME, null ) );
				setToTimeStr( values.getValue( TO_TIME, null ) );

			}

			/* package */void save( ContentValues values )
			{
				// Only the raw strings are stored; load rebuilds the derived fields through the
				// setters.
				values.put( DAY, this.day );
				values.put( FROM_TIME, this.fromTimeStr );
				values.put( TO_TIME, this.toTimeStr );

			}

			/* package */void parse( XmlPullParser parser ) throws XmlPullParserException, IOException
			{
				// Scanning begins on the daypart start tag itself, so its own attributes are read.
				// It stops at the first end tag, which for a self-closing element is its own end,
				// and leaves the parser there.
				parser.require( XmlPullParser.START_TAG, null, LIVE_STREAMING_DAYPART );

				for( int e = parser.getEventType( ); ( e != XmlPullParser.END_TAG ); e = parser.next( ) )
				{
					if( e == XmlPullParser.START_TAG )
					{
						for( int i = 0; i < parser.getAttributeCount( ); i++ )
						{
							String attrName = parser.getAttributeName( i );
							String value = parser.getAttributeValue( i );

							if( attrName.equals( DAY ) )
							{
								setDay( value );
							}
							else if( FROM_TIME.equals( attrName ) )
							{
								setFromTimeStr( value );
							}
							else if( TO_TIME.equals( attrName ) )
							{
								setToTimeStr( value );
							}
						}
					}
				}

			}

			@Override
			public int describeContents()
			{
				return 0;
			}

			@Override
			public void writeToParcel( Parcel dest, int flags )
			{
				dest.writeString( day );
				dest.writeInt( dayOfWeek );
				dest.writeInt( fromHours );
				dest.writeInt( fromMinutes );
				dest.writeString( fromTimeStr );
				dest.writeInt( toHours );
				dest.writeInt( toMinutes );
				dest.writeString( toTimeStr );
				dest.writeString( gmtStr );
				dest.writeString( fromTimeClean );
				dest.writeString( toTimeClean );
			}

			/*
			 * Enum used for managing day of week, both for string tag value and
			 * integer representation of day
			 */
			enum DayOfWeek
			{
				SUNDAY( java.util.Calendar.SUNDAY ),
				MONDAY( java.util.Calendar.MONDAY ),
				TUESDAY( java.util.Calendar.TUESDAY ),
				WEDNESDAY( java.util.Calendar.WEDNESDAY ),
				THURSDAY( java.util.Calendar.THURSDAY ),
				FRIDAY( java.util.Calendar.FRIDAY ),
				SATURDAY( java.util.Calendar.SATURDAY );

				private final int day;

				private DayOfWeek( int day )
				{
					this.day = day;
				}

				public int getValue()
				{
					return this.day;
				}

				/**
				 * Matches the name case-insensitively; for example, "Monday" gives Calendar.MONDAY
				 * (2). A null or unknown name is logged and gives 0.
				 */
				public static int getIntValue( String day )
				{
					int value = 0;

					try
					{
						value = DayOfWeek.valueOf( day.toUpperCase( ) ).getValue( );
					}
					catch( Exception e )
					{
						Logger.logWarning( "getIntValue: " + e.getMessage( ) );
					}

					return value;

				}
			}
}
