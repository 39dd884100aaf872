package lt.lanlelin.protegus_gator.objects.simplejsonobjects;

import json.JsonField;

/**
 * Reads the same keys as PgmStatusResult.
 */
public class SwitchStatusResult {
	@JsonField("success")
	private boolean success;
	@JsonField("error")
	private String error;
	/**
	 * pgm_id and system_id are boxed Integers and may be null; the booleans cannot be.
	 */
	@JsonField("pgm_id")
	private Integer pgm_id;
	@JsonField("system_id")
	private Integer system_id;
	@JsonField("enabled")
	private boolean enabled;
	@JsonField("on")
	private boolean on;
	@JsonField("name")
	private String name;
	@JsonField("icon")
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
