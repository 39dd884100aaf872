package lt.lanlelin.protegus_gator.objects.simplejsonobjects;

import json.JsonField;

/**
 * Each annotation string is the JSON key that is read; renaming a field does not change it.
 */
public class AreaStatusResult {
	@JsonField("success")
	private boolean success;
	@JsonField("error")
	private String error;
	@JsonField("alarmed")
	private boolean alarmed;
	@JsonField("status")
	private String status;
	@JsonField("use_password")
	private boolean usePassword;
	@JsonField("ask_for_pin")
	private boolean ask_for_pin;
	@JsonField("no_stay_sleep_buttons")
	private boolean no_stay_sleep;
	@JsonField("can_react")
	private boolean react;
	/**
	 * is_bound_to_pgm and pgm_enabled are held as int, not boolean, even though their getters
	 * start with "is".
	 */
	@JsonField("is_bound_to_pgm")
	private int isAreaBoundToPgm;
	@JsonField("pgm_enabled")
	private int isPgmEnabled;
	@JsonField("name")
	private String name;
	/**
	 * area_id and system_id are boxed Integers and may be null, unlike the primitive fields.
	 */
	@JsonField("area_id")
	private Integer area_id;
	@JsonField("system_id")
	private Integer system_id;

	public boolean isSuccess() {
		return success;
	}

	public String getError() {
		return error;
	}

	public boolean isAlarmed() {
		return alarmed;
	}

	public String getStatus() {
		return status;
	}

	public boolean isUsePassword() {
		return usePassword;
	}

	public boolean isAsk_for_pin() {
		return ask_for_pin;
	}

	public boolean isNo_stay_sleep() {
		return no_stay_sleep;
	}

	public boolean isReact() {
		return react;
	}

	public int isAreaBoundToPgm() {
		return isAreaBoundToPgm;
	}

	public int isPgmEnabled() {
		return isPgmEnabled;
	}

	public String getName() {
		return name;
	}

	public Integer getArea_id() {
		return area_id;
	}

	public Integer getSystem_id() {
		return system_id;
	}
}
