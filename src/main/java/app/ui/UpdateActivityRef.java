/*
 * Wraps one update screen so that it can sit in the update manager's listener set and be refreshed
 * from there.
 */
package app.ui;

import com.briveren.app.UpdateActivity;

public final class UpdateActivityRef {
	public final UpdateActivity activity;

	public UpdateActivityRef(UpdateActivity updateActivity) {
		this.activity = updateActivity;
	}
}
