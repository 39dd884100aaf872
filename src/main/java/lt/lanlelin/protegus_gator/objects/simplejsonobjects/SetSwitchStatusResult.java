package lt.lanlelin.protegus_gator.objects.simplejsonobjects;

import json.JsonField;

public class SetSwitchStatusResult {
	/**
	 * errors is a two-level string array; pgm and system stay untyped Objects.
	 */
	@JsonField("errors")
	private String[][] errors;
	@JsonField("pgm")
	private Object pgm;
	@JsonField("system")
	private Object system;
	@JsonField("success")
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
