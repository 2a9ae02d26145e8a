/*
 * Captures the generic type ArrayList<Feedback> so Gson can parse a JSON array of feedback.
 */
package si.garratia.tumivut.beans;

import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

final class IssuesTypeToken extends TypeToken<ArrayList<Feedback>> {

	IssuesTypeToken(Issues issues) {
		super();
	}
}
