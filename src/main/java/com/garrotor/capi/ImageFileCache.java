/*
 * Stores downloaded images in a FileCache under a name derived from the image URL, so the same URL
 * maps to the same cached file. getFileName hashes the URL with MD5 and appends ".jpg". put,
 * remove and getFullImagePath all go through getFileName. On a cache miss, getFullImagePath calls
 * downloadImage with this instance and putToCache set. That streams the HTTP body into the cache,
 * and the file is then looked up again.
 */
package com.garrotor.capi;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.ByteArrayBuffer;

public class ImageFileCache
{
	private FileCache fileCache;

	public ImageFileCache( Context context, FileCache fileCache )
	{
		this.fileCache = fileCache;
	}

	/**
	 * Returns false when the cache yields no stream for the entry. Otherwise the returned stream
	 * is closed here and only the success flag reaches the caller.
	 */
	public boolean put( String url, InputStream stream ) throws IOException
	{
		String name = getFileName( url );

		InputStream ret_is = fileCache.put( name, stream );

		if( ret_is == null ) return false;

		ret_is.close( );
		return true;
	}

	public byte[] downloadImage( String url, int width, int height,
			boolean crop, ImageFileCache fileCache, boolean putToCache )
			throws IOException, URISyntaxException
	{
		// Size and crop are added as query parameters, with "?" before the first and "&" before
		// each later one. For example, "img.jpg" with width 100, height 0 and crop true becomes
		// "img.jpg?width=100&crop=true".
		String downUrl = url;
		if( width > 0 )
		{
			downUrl += downUrl.contains( "?" ) ? "&" : "?";
			downUrl += "width=" + width;
		}
		if( height > 0 )
		{
			downUrl += downUrl.contains( "?" ) ? "&" : "?";
			downUrl += "height=" + height;
		}
		if( crop )
		{
			downUrl += downUrl.contains( "?" ) ? "&" : "?";
			downUrl += "crop=true";
		}

		URI uri = new URI( downUrl );
		HttpGet request = new HttpGet( uri );
		DefaultHttpClient client = new DefaultHttpClient( );
		HttpResponse response = client.execute( request );

		byte[] res;
		HttpEntity entity = response.getEntity( );
		res = null;
		try
		{
			int status = response.getStatusLine( ).getStatusCode( );
			if( status >= 200 && status < 300 )
			{
				Logger.logDebug( "Successfully dowloaded image from " + url );

				// The entry is keyed by the original url, not downUrl, so its name matches what
				// getFullImagePath looks up. In this branch res stays null, so the method returns
				// null.
				if( putToCache )
					fileCache.put( url, entity.getContent( ) );
				else res = getByteArray( entity.getContent( ) );

			}
			else
			{
				Logger.logDebug( "Image not loaded because the server returned status code:" + Integer.toString( status ) + ", url: " + url );
			}
		}
		finally
		{
			// This runs for every status code and releases whatever is left of the response body.
			entity.consumeContent( );
		}

		return res;
	}

	public byte[] getByteArray( InputStream is )
	{
		try
		{
			BufferedInputStream bis = new BufferedInputStream( is, 8192 );
			ByteArrayBuffer barb = new ByteArrayBuffer( 8192 );
			int current = 0;
			while( ( current = bis.read( ) ) != -1 )
			{
				barb.append( ( byte )current );
			}
			return barb.toByteArray( );
		}
		catch( IOException ex )
		{
			// Read errors are rethrown as an unchecked IllegalArgumentException, so callers handle
			// no IOException here.
			throw new IllegalArgumentException( );
		}
	}

	public String getFullImagePath( String url, int fullPixelsWidth,
			int fullPixelsHeight ) throws IOException
	{
		String name = getFileName( url );

		File target = fileCache.getFile( name );

		String fileName = null;

		if( !target.exists( ) )
		{
			try
			{
				downloadImage( url, fullPixelsWidth, fullPixelsHeight, false, this, true );
			}
			catch( Exception e )
			{
				return fileName;
			}

			target = fileCache.getFile( name );
		}

		// A non-2xx status leaves the file missing, and so does a download that stored nothing;
		// either way the result is null.
		fileName = target.exists( ) ? target.getAbsolutePath( ) : null;

		return fileName;
	}

	public boolean remove( String url )
	{
		String name = getFileName( url );

		return fileCache.remove( name );
	}

	private String getFileName( String id )
	{
		MessageDigest digest;

		try
		{
			digest = MessageDigest.getInstance( "MD5" );
		}
		catch( NoSuchAlgorithmException e )
		{
			throw new IllegalStateException( "WTF? No MD5", e );
		}

		byte[] data = digest.digest( id.getBytes( ) );

		int len = data.length;
		StringBuilder builder = new StringBuilder( len * 2 );
		for( int i = 0; i < len; i++ )
		{
			int val = data[ i ] & 0xff;
			builder.append( Integer.toHexString( val ) );
		}

		builder.append( ".jpg" );
		return builder.toString( );
	}
}
