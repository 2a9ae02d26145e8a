/*
 * Extracts one named object literal from JavaScript source text into a tree of JsObject and
 * JsParam members. parseObject first strips comments with removeComments, which overwrites the
 * stored script. It then finds the first occurrence of the name and accepts only whitespace and
 * "=" before the opening brace. From there it walks the text one character at a time, collecting
 * keys and values outside quotes with whitespace dropped. Nested braces create child objects named
 * by the pending key, and a closing brace returns to the parent.
 */
package com.garrotor.capi;

public class JsObjectParser
{

	private String script;

	public JsObjectParser( String script )
	{
		this.script = script;
	}

	public JsObjectParser( )
	{

	}

	public void setScript( String script )
	{
		this.script = script;
	}

	/**
	 * Returns 0 as a sentinel when i is the last index, so lookahead never reads past the end.
	 */
	private char getNextChar( String line, int i )
	{
		if( i < line.length( ) - 1 )
			return line.charAt( i + 1 );
		else return 0;
	}

	private String removeComments( String line )
	{
		StringBuilder res = new StringBuilder( );
		boolean stringDataFlag = false;
		boolean commentFlag = false;
		boolean multilineCommentFlag = false;
		char stringChar = 0;
		char currentCh;
		int i = 0;
		int size = line.length( );
		while( i < size )
		{
			currentCh = line.charAt( i );
			if( commentFlag )
			{
				if( currentCh == '\n' ) commentFlag = false;
			}
			else if( multilineCommentFlag )
			{
				if( currentCh == '*' && getNextChar( line, i ) == '/' )
				{
					multilineCommentFlag = false;
					i++;
				}
			}
			else if( stringDataFlag )
			{
				if( currentCh == stringChar )
				{
					stringDataFlag = false;
				}
				res.append( currentCh );
			}
			else if( !commentFlag && !multilineCommentFlag && !stringDataFlag && ( currentCh == '\"' || currentCh == '\'' ) )
			{
				stringDataFlag = true;
				stringChar = currentCh;
				res.append( currentCh );
			}
			else if( !commentFlag && !multilineCommentFlag && !stringDataFlag && currentCh == '/' && getNextChar( line, i ) == '/' )
			{
				commentFlag = true;
				i++;
			}
			else
			{
				if( !commentFlag && !multilineCommentFlag && !stringDataFlag && currentCh == '/' && getNextChar( line, i ) == '*' )
				{
					multilineCommentFlag = true;
					i++;
				}
				else res.append( currentCh );
			}

			i++;
		}

		return res.toString( );
	}

	public JsObject parseObject( String objectName )
	{
		if( script == null || script.length( ) == 0 ) return null;

		script = removeComments( script );
		JsObject root = null;
		int pos = script.indexOf( objectName );
		if( pos == -1 ) return root;
		int braceIndex = -1;
		char ch;
		for( int i = pos + objectName.length( ); i < script.length( ); i++ )
		{
			ch = script.charAt( i );
			if( ch == '{' )
			{
				braceIndex = i;
				break;
			}
			else if( !Character.isWhitespace( ch ) && ch != '=' )
				break;
		}

		if( braceIndex != -1 )
		{
			// Example: for "cfg = { a: 1, b: { c: 'x y' } }" the root cfg gets param a="1" and a
			// child object b holding c="x y". The quotes are dropped and the space inside them is
			// kept.
			root = new JsObject( null, objectName );
			JsObject currentObject = root;
			char stringChar = ' ';
			boolean stringDataFlag = false;
			boolean isKey = true;
			StringBuilder key = new StringBuilder( );
			StringBuilder data = new StringBuilder( );
			for( int i = braceIndex + 1; i < script.length( ); i++ )
			{
				ch = script.charAt( i );

				if( !Character.isWhitespace( ch ) || stringDataFlag )
				{
					if( ( ch == '\'' || ch == '\"' ) )
					{
						if( stringDataFlag )
						{
							if( ch == stringChar )
							{
								stringDataFlag = false;
								continue;
							}
						}
						else
						{
							stringDataFlag = true;
							stringChar = ch;
							continue;
						}
					}
					if( stringDataFlag )
					{
						if( isKey ) key.append( ch );
						else data.append( ch );
					}
					else if( ch == '{' )
					{
						JsObject newObject = new JsObject( currentObject, key.toString( ) );
						currentObject.addMember( newObject );
						currentObject = newObject;
						isKey = true;
						key.setLength( 0 );
						data.setLength( 0 );

					}
					else if( ch == '}' )
					{
						if( key.length( ) > 0 )
						{
							currentObject.addMember( new JsParam( key.toString( ), data.toString( ) ) );
							key.setLength( 0 );
							data.setLength( 0 );
						}

						// Closing the root brace makes the parent null and ends the scan, so any
						// text after it is ignored.
						currentObject = currentObject.getParent( );
						if( currentObject == null ) break;

						isKey = true;
					}
					else if( ch == ':' )
					{
						// A colon with no key before it, or a second colon within one pair, makes
						// the whole result null.
						if( key.length( ) == 0 || data.length( ) > 0 ) return null;

						isKey = false;
					}
					else if( ch == ';' || ch == ',' )
					{
						if( key.length( ) > 0 )
						{
							currentObject.addMember( new JsParam( key.toString( ), data.toString( ) ) );
							isKey = true;
							key.setLength( 0 );
						}
						data.setLength( 0 );
					}
					else
					{
						if( isKey ) key.append( ch );
						else data.append( ch );
					}
				}
			}

			// An open string or an unclosed brace at the end of the text gives null rather than a
			// partial tree.
			if( stringDataFlag || currentObject != null ) return null;
		}

		return root;
	}
}
