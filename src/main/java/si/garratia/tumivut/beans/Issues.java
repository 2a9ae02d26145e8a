/*
 * Holds a list of feedback issues and can replace it with one parsed from JSON.
 */
package si.garratia.tumivut.beans;

import java.io.Reader;
import java.util.ArrayList;

public class Issues {

	private ArrayList issues;
	
	public Issues() {
		issues = new ArrayList();
	}

	public ArrayList getIssues() {
		return issues;
	}
	
	public void parseJson(Reader json) {
		// The type token makes Gson build Feedback elements rather than generic maps.
		ArrayList issues = (ArrayList) BeanUtils.fromJson(json, new IssuesTypeToken(this).getType());
		this.issues = issues;
    }

	public void setIssues(ArrayList issues) {
		this.issues = issues;
	}
	
}
