/*
 * Holds the reply to a switch status change. Errors arrive as nested string arrays.
 */
package lt.lanlelin.protegus_gator.objects.simplejsonobjects;

import com.google.gson.annotations.SerializedName;

public class SetSwitchStatusResult {
	@SerializedName("errors")
	private String[][] errors;
	/**
	 * Declared as Object, so Gson builds generic maps, lists, strings or numbers for these two
	 * fields.
	 */
	@SerializedName("pgm")
	private Object pgm;
	@SerializedName("system")
	private Object system;
	@SerializedName("success")
	private boolean success;

	public String[][] getErrors() {
		return errors;
	}

	public Object getPgm() {
		return pgm;
	}

	public Object getSystem() {
		return system;
	}

	public boolean isSuccess() {
		return success;
	}
}
