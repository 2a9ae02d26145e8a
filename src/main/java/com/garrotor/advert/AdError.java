package com.garrotor.advert;

import java.util.Map;

/**
 * Specifies an error that occurred when obtaining Ad from server.
 *
 */
public class AdError implements IAdTrackParams
{
	
	/**
	 * Posibilele erori produse.
	 */
	public enum Error
	{
		NETWORK_ERROR,
		BAD_RESPONSE,
		INVALID_REQUEST,
		CANCELED
	}
	
	/**
	 * Exceptia produsa (cand e cazul).
	 */
	private final Throwable cause;
	
	/**
	 * Eroarea produsă.
	 */
	private final Error error;
	
	/**
	 * Parameters that can be set and sent to server site for tracking purposes
	 */
	private Map<String, String> trackParams;
	
	/**
	 * Creeaza eroare pentru a semnala o eroare care a aparut in timp ce se incerca obtinerea
	 * ad-ului.
	 * 
	 * @param error eroarea returnata
	 * @param cause exceptia provocatoare de eroare (poate fi <code>null</code>)
	 */
	public AdError(Error error, Throwable cause)
	{
		// Either argument may be null; toString copes with both.
		this.error = error;
		this.cause = cause;
	}

	/**
	 * Obtine exceptia cauzatoare a erorii (poate sa nu existe!).
	 * @return the cause exceptia, sau <code>null<code> daca nu exista
	 */
	public Throwable getCause()
	{
		return cause;
	}

	/**
	 * Obtine eroare.
	 * @return the error the error 
	 */
	public Error getError()
	{
		return error;
	}
	
	@Override
	public String toString()
	{
		if (error == null)
		{
			// Returned whenever error is null, even if a cause is set.
			return "Unknown AdCel Error";
		}
		
		String info = error.toString();
		info += ", cause: [";
		// For example: "NETWORK_ERROR, cause: [timeout]", or "CANCELED, cause: [unknown]" when
		// there is no cause.
		info += (cause == null) ? "unknown]" :  cause.getMessage() + "]";
		
		return info;
	}

	/* (non-Javadoc)
	 * @see com.garrotor.advert.IAdTrackParams#setAdTrackParams(java.util.Map)
	 */
	@Override
	public void setAdTrackParams(Map<String, String> params) {
		// Keeps the given map reference, so later changes to that map are visible through
		// getAdTrackParams.
		trackParams = params;
	}

	/* (non-Javadoc)
	 * @see com.garrotor.advert.IAdTrackParams#getAdTrackParams()
	 */
	@Override
	public Map<String, String> getAdTrackParams() {
		return trackParams;
	}
	
}
