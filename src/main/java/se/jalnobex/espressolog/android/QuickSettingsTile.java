/*
 * Quick Settings tile that shows and toggles the scale connection. When the panel shows the tile,
 * it reads the Scale singleton's connection state to pick the tile's active state and grey
 * subtitle. A click posts an OnSensorEvent on the default EventBus, chosen by that state, and
 * updates the tile at once with the state the request leads to. If there is no Scale instance or
 * its service check is false, the click opens MainActivity with a start-request extra instead.
 */
package se.jalnobex.espressolog.android;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Icon;
import android.service.quicksettings.Tile;
import android.service.quicksettings.TileService;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.Log;

import org.greenrobot.eventbus.EventBus;

import se.jalnobex.espressolog.android.scale.Scale;

public class QuickSettingsTile extends TileService {
  private static final String TAG = "QuickSettingsTile";

  private int mTileState = -1;

  @Override
  public void onStartListening() {
    super.onStartListening();

    Log.d(TAG, "QST__LISTENING");
    Tile tile = getQsTile();

    tile.setIcon(Icon.createWithResource(this, R.drawable.ic_tile_espresso_log_icon_24dp));
    tile.setContentDescription("Espresso Log application quick settings.");

    Scale s = Scale.getInstance();
    // Active only when the service is up and the scale reports connected; a scanning scale shows
    // as inactive.
    int state =
        (s != null && s.getService() && s.isConnected()) ? Tile.STATE_ACTIVE : Tile.STATE_INACTIVE;

    tile.setLabel(getLabel("Espresso Log", getConnectionState()));
    tile.setState(state);
    tile.updateTile();
  }

  @Override
  public void onStopListening() {
    super.onStopListening();
  }

  @Override
  public void onClick() {
    super.onClick();

    Log.d(TAG, "QST__ON_CLICK");
    Tile tile = getQsTile();

    int state = tile.getState();
    String connectionState = "Unknown";

    boolean requestStart = false;
    Scale s = Scale.getInstance();
    if (s != null && s.getService()) {
      int bluetoothState = s.getConnectionState();
      Log.v(TAG, "bluetoothState = " + bluetoothState);

      // Each matched code posts its own event code and sets the label to the state the request
      // leads to; for any other code, and for code 1 while not scanning, nothing is posted and the
      // tile keeps its state with the label "Unknown".
      switch (bluetoothState) {
        case 0:
          EventBus.getDefault()
              .post(new ApplicationEvent.OnSensorEvent(1));
          state = Tile.STATE_ACTIVE;
          connectionState = "Scanning";
          break;

        case 1:
          {
            if (s.isScanning()) {
              EventBus.getDefault()
                  .post(new ApplicationEvent.OnSensorEvent(10));
              state = Tile.STATE_INACTIVE;
              connectionState = "Disconnected";
            }
          }
          break;

        case 2:
        case 3:
          EventBus.getDefault()
              .post(new ApplicationEvent.OnSensorEvent(3));
          state = Tile.STATE_INACTIVE;
          connectionState = "Connected";
          break;
      }

      mTileState = state;
    } else {
      // No scale service yet, so let the main activity start it
      requestStart = true;
    }

    if (requestStart) {
      Intent i = new Intent(this, MainActivity.class);
      // A tile service is not an activity, so starting one needs a new task.
      i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      i.putExtra("EXTRA_TILE_SERVICE_REQUEST_START", true);
      // Also collapses the Quick Settings panel so the opened activity is visible.
      startActivityAndCollapse(i);
    }

    tile.setState(state);
    tile.setLabel(getLabel("Espresso Log", connectionState));
    tile.updateTile();
  }

  @Override
  public void onTileRemoved() {
    super.onTileRemoved();
  }

  @Override
  public void onTileAdded() {
    super.onTileAdded();
  }

  private SpannableString getLabel(String title, String subtitle) {
    String label = title + "\n" + subtitle;
    // Example: title "Espresso Log" and subtitle "Scanning" give a 21-character label, so the grey
    // span runs from 13 to 21 and covers only the subtitle.
    int start = label.length() - subtitle.length();
    int end = label.length();

    SpannableString modifiedLabel = new SpannableString(label);
    modifiedLabel.setSpan(
        new ForegroundColorSpan(Color.rgb(150, 150, 150)), start, end, 0);

    return modifiedLabel;
  }

  private String getConnectionState() {
    // Without a Scale instance or service the code stays 0, so the label reads "Disconnected";
    // codes outside 0 to 3 give "Unknown".
    int state = 0;
    Scale s = Scale.getInstance();
    if (s != null && s.getService()) {
      state = s.getConnectionState();
    }

    String stateText = "Unknown";
    switch (state) {
      case 0:
        stateText = "Disconnected";
        break;
      case 1:
        stateText = "Scanning";
        break;
      case 2:
      case 3:
        stateText = "Connected";
        break;
    }

    return stateText;
  }
}
