/*
 * Pages through the device's contacts and returns each as a JSON entry of its display name, email
 * addresses and phone numbers. readContacts walks the contacts cursor and, for every row, calls
 * readColumn twice, once on the email rows and once on the phone rows of that contact's id.
 */
package com.ixsafen;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ContactFetcher
{
	/**
	 * Reads count contacts from startIndex on, ordered by name then id, as a JSON array of
	 * {"name", "emails", "phoneNumbers"}.
	 */
	public static JSONArray readContacts( Context context, int startIndex, int count ) throws JSONException
	{
		JSONArray contacts = new JSONArray();
		ContentResolver cr = context.getContentResolver();
		String[] projection = { ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME };
		// The id breaks ties, so two contacts with the same name keep one order and paging by
		// startIndex sees the same sequence across calls.
		Cursor cursor = cr.query( ContactsContract.Contacts.CONTENT_URI, projection, null, null,
			ContactsContract.Contacts.DISPLAY_NAME + " ASC, " + ContactsContract.Contacts._ID + " ASC" );
		if( cursor == null )
			return contacts;

		try
		{
			// moveToPosition is false for a negative startIndex or one past the last row, so with
			// 5 contacts and startIndex 5 the array comes back empty, as it does for a count of 0
			// or less.
			if( count <= 0 || !cursor.moveToPosition( startIndex ) )
				return contacts;

			do
			{
				// The id is read as a string because readColumn binds it as a selection argument.
				String id = cursor.getString( 0 );
				JSONObject contact = new JSONObject();
				contact.put( "name", cursor.getString( 1 ) );
				contact.put( "emails", readColumn( cr, ContactsContract.CommonDataKinds.Email.CONTENT_URI,
					ContactsContract.CommonDataKinds.Email.ADDRESS, ContactsContract.CommonDataKinds.Email.CONTACT_ID, id ) );
				contact.put( "phoneNumbers", readColumn( cr, ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
					ContactsContract.CommonDataKinds.Phone.NUMBER, ContactsContract.CommonDataKinds.Phone.CONTACT_ID, id ) );
				contacts.put( contact );
			}
			while( contacts.length() < count && cursor.moveToNext() );
		}
		finally
		{
			cursor.close();
		}

		return contacts;
	}


	// the values of column in the rows of uri that belong to the contact
	private static JSONArray readColumn( ContentResolver cr, Uri uri, String column, String contactIdColumn, String contactId )
	{
		JSONArray values = new JSONArray();
		// The "?" takes contactId as a bound argument rather than text pasted into the selection.
		Cursor cursor = cr.query( uri, new String[] { column }, contactIdColumn + " = ?", new String[] { contactId }, null );
		if( cursor == null )
			return values;

		while( cursor.moveToNext() )
			values.put( cursor.getString( 0 ) );
		cursor.close();

		return values;
	}

}
