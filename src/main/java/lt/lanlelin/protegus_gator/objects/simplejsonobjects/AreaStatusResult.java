/*
 * Holds one area's state as read from JSON: success and error, alarm and status text, several
 * permission and display flags, PGM binding, name and ids. Gson sets each private field from the
 * key in its SerializedName annotation. The object has no setters, so its state is exactly what
 * the reply carried.
 */
package lt.lanlelin.protegus_gator.objects.simplejsonobjects;

import com.google.gson.annotations.SerializedName;

public class AreaStatusResult {
	@SerializedName("success")
	private boolean success;
	@SerializedName("error")
	private String error;
	@SerializedName("alarmed")
	private boolean alarmed;
	@SerializedName("status")
	private String status;
	@SerializedName("use_password")
	private boolean usePassword;
	@SerializedName("ask_for_pin")
	private boolean ask_for_pin;
	@SerializedName("no_stay_sleep_buttons")
	private boolean no_stay_sleep;
	@SerializedName("can_react")
	private boolean react;
	/**
	 * These two PGM fields are ints, not booleans, so their getters return the raw number despite
	 * the "is" prefix.
	 */
	@SerializedName("is_bound_to_pgm")
	private int isAreaBoundToPgm;
	@SerializedName("pgm_enabled")
	private int isPgmEnabled;
	@SerializedName("name")
	private String name;
	/**
	 * Integer rather than int, so a missing key leaves null instead of 0, and unboxing it
	 * unchecked would throw.
	 */
	@SerializedName("area_id")
	private Integer area_id;
	@SerializedName("system_id")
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
