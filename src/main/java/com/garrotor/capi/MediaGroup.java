/*
 * Parses a media group element. The first content child fills the master MediaItem, and each later
 * content child becomes a separate MediaItem in the master's group items. A description child, if
 * present, becomes the caption of the master and of every grouped item.
 */
package com.garrotor.capi;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

class MediaGroup
{
	private MediaItem masterItem;
	private String description;

	/* package */void parse( XmlPullParser parser ) throws XmlPullParserException, IOException
	{
		parser.require( XmlPullParser.START_TAG, null, "group" );
		int event = parser.getEventType( );
		masterItem = new MediaItem( );
		boolean masterSet = false;
		while( true )
		{
			// The end check runs before next, so the loop starts on the group start tag and exits
			// on the group end tag.
			if( ( event == XmlPullParser.END_TAG ) && "group".equals( parser.getName( ) ) ) break;
			event = parser.next( );
			if( event == XmlPullParser.START_TAG )
			{
				String tagName = parser.getName( );
				if( "content".equals( tagName ) )
				{
					if( masterSet )
					{
						MediaItem mi = new MediaItem( );
						mi.parse( parser );
						masterItem.getGroupItems( ).add( mi );
					}
					else
					{
						masterSet = true;
						masterItem.parse( parser );
					}
				}
				else if( "description".equals( tagName ) )
				{
					description = parser.nextText( );
				}
			}
		}
		if( description != null )
		{
			masterItem.setCaption( description );
			for( MediaItem mi : masterItem.getGroupItems( ) )
			{
				mi.setCaption( description );
			}
		}
	}

	public MediaItem getItem()
	{
		return masterItem;
	}
}
