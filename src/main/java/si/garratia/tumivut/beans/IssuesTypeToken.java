package si.garratia.tumivut.beans;

import com.google.gson.reflect.TypeToken;

final class IssuesTypeToken extends TypeToken {

	IssuesTypeToken(Issues issues) {
		super();
	}
}
