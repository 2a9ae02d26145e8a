/*
 * Runs call to ask the content model whether the media at url is saved, then passes the answer to
 * the listener; any failure is reported as not saved.
 */
package com.garrotor.capi;

public class IsMediaSavedTask extends AbstractVerveTask<Boolean>
{
	IsMediaSavedListener listener;
	String url;

	public IsMediaSavedTask( IsMediaSavedListener listener, String url )
	{
		super( );
		this.listener = listener;
		this.url = url;
	}

	@Override
	public void finishedSuccessfully( Boolean result )
	{
		this.listener.isMediaSaved( result );

	}

	@Override
	public void failed( Exception e )
	{
		// in case of error report the media as not saved
		this.listener.isMediaSaved( false );

	}

	@Override
	public Boolean call( ) throws Exception
	{
		ContentModel model = getContentModel( );

		return model.isMediaSaved( url );
	}

}
