/*
 * Holds one PGM's state as read from JSON: success and error, ids, enabled and on flags, name and
 * icon. Gson sets each private field from the key in its SerializedName annotation, and a missing
 * boolean key reads as false.
 */
package lt.lanlelin.protegus_gator.objects.simplejsonobjects;

import com.google.gson.annotations.SerializedName;

public class PgmStatusResult {
	@SerializedName("success")
	private boolean success;
	@SerializedName("error")
	private String error;
	/**
	 * Both ids are Integer, so an absent key gives null rather than 0, and unboxing it unchecked
	 * would throw.
	 */
	@SerializedName("pgm_id")
	private Integer pgm_id;
	@SerializedName("system_id")
	private Integer system_id;
	@SerializedName("enabled")
	private boolean enabled;
	@SerializedName("on")
	private boolean on;
	@SerializedName("name")
	private String name;
	@SerializedName("icon")
	private String icon;

	public boolean isSuccess() {
		return success;
	}

	public String getError() {
		return error;
	}

	public Integer getPgm_id() {
		return pgm_id;
	}

	public Integer getSystem_id() {
		return system_id;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public boolean isOn() {
		return on;
	}

	public String getName() {
		return name;
	}

	public String getIcon() {
		return icon;
	}
}
