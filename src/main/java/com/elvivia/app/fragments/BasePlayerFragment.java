/*
 * Plays items one at a time in a full-screen video fragment and reports playback to the backend as
 * events. The fragment has an auto-hiding control overlay and handles remote keys and touch. An
 * OnLoadListener hands out items in sequence: a VAST ad, then a preroll, then the feature.
 * onUpdateView gives each item's URL to a new ExoPlayer through setMediaPlayer, and closes the
 * fragment when no item is left. Player state callbacks drive the buffering indicator, the
 * watch-time clock and the subtitle choice, and they queue events in a shared log. Two background
 * threads run per view: one posts that log every 30 seconds, the other refreshes the seek bar and
 * buttons every second; onDestroyView interrupts and replaces both.
 */
package com.elvivia.app.fragments;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.media.AudioManager;
import android.net.Uri;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.PopupMenu;
import android.widget.SeekBar;

import com.androidquery.util.AQUtility;
import com.annimon.stream.Stream;
import com.peldelio.framework.Di;
import com.peldelio.framework.Dialogs;
import com.peldelio.framework.Fragment;
import com.peldelio.framework.Log;
import com.peldelio.framework.Models;
import com.peldelio.framework.ModelsAdapter;
import com.peldelio.framework.Progress;
import com.peldelio.framework.UiQuery;
import com.peldelio.framework.fragments.KeyDownHandler;
import com.peldelio.framework.fragments.KeyUpHandler;
import com.peldelio.framework.utilities.AndroidUtils;
import com.peldelio.framework.utilities.ClockTimer;
import com.elvivia.app.BaseFragment;
import com.elvivia.app.Preferences;
import com.elvivia.app.R;
import com.elvivia.app.api.API;
import com.elvivia.app.api.APICall;
import com.elvivia.app.api.APIGetCall;
import com.elvivia.app.api.APIPostCall;
import com.elvivia.app.models.Asset;
import com.elvivia.app.models.Event;
import com.elvivia.app.models.EventData;
import com.elvivia.app.models.PlayerItem;
import com.elvivia.app.models.Relation;
import com.elvivia.app.models.Videos;
import com.elvivia.app.models.vast.TRACKING_EVENTS_TYPE;
import com.elvivia.app.models.vast.VASTModel;
import com.elvivia.app.models.vast.VideoClicks;
import com.elvivia.app.player.ExoPlayer;
import com.elvivia.app.player.MediaPlayer;

import java.util.HashMap;
import java.util.List;
import java.util.UUID;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicLong;

import javax.inject.Inject;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public abstract class BasePlayerFragment extends BaseFragment implements AudioManager.OnAudioFocusChangeListener, Fragment.Loadable, KeyDownHandler, KeyUpHandler, MediaPlayer.DroppedFramesListener, MediaPlayer.ErrorListener, MediaPlayer.PlaybackStateChangedListener, MediaPlayer.SubtitleListener
{
    /**
     * Chapter menu item IDs are this value plus the chapter's index in the asset's chapter list,
     * so a click maps back by subtraction: ID 1003 selects chapters.get(3).
     */
    private final static int MENU_GROUP_CHAPTER = 1000;
    /**
     * Subtitle menu IDs start here. This exact value is the "Ohne" entry that turns subtitles off,
     * and each real track gets this value plus 1 plus track*255 plus format.
     */
    private final static int MENU_GROUP_SUBTITLETRACKS = 2000;

    @Inject
    private API api;

    @Inject
    private Preferences preferences;

    /**
     * One random ID per fragment instance, stamped on every queued event as playerSessionID so all
     * events of this player share it.
     */
    private final String sessionID = UUID.randomUUID().toString();

    /**
     * Runs only while the player reports Playing. Its clock, in milliseconds, becomes timeWatched
     * in seconds on events that carry data.
     */
    private ClockTimer playClockTimer = new ClockTimer();
    protected MediaPlayer mediaPlayer;

    /**
     * Current item from the load listener. Null means the sequence is used up, and onUpdateView
     * then closes the player.
     */
    protected PlayerItem item;
    /**
     * Lets only the first Ready of this fragment pop up the controls. Later Ready states, after
     * buffering or a seek, leave the overlay as it is.
     */
    private boolean isFirstReady = true;
    private boolean eventIgnoreRelations;
    /**
     * Filled by trackPlayerEvent and drained by the upload thread. It is a Vector, so its add,
     * addAll and removeAll calls are synchronized between those threads.
     */
    private Vector<Event> eventlog = new Vector<>();
    /**
     * Running number starting at 1, taken once per queued event, so a session's events carry 1, 2,
     * 3 and so on in queue order.
     */
    private final AtomicLong eventAuditNumber = new AtomicLong(1);

    /**
     * Runs from construction until onDestroyView interrupts it, and again in a new thread from each
     * later onCreateView. Every 30 s it queues a heartbeat and uploads the log. An interrupt
     * leaves the loop and triggers one final upload.
     */
    private final Runnable eventlogLoop = new Runnable()
    {
        @Override
        public void run()
        {
            try
            {
                while (true)
                {
                    Thread.sleep(30000);

                    // The inner catch keeps the loop alive when an upload fails. The log is
                    // trimmed only after a successful post, so failed events are retried on the
                    // next cycle.
                    try
                    {
                        final EventData eventData = new EventData.DefaultEventData();
                        trackPlayerEvent(Event.EventType.player, Event.EventClass.heardbeat, eventData);
                        uploadPlayerEvents();
                    }
                    catch (final Exception e)
                    {
                        Log.exception(BasePlayerFragment.this, "uploadPlayerEvents", e);
                    }
                }
            }
            catch (InterruptedException e)
            {
                try
                {
                    uploadPlayerEvents();
                }
                catch (final Exception ee)
                {
                    Log.exception(BasePlayerFragment.this, "uploadPlayerEvents", ee);
                }
            }
        }
    };
    /**
     * Started in the constructor. onCreateView starts it only while it is still NEW, so the first
     * view uses this thread and later views get the replacement made in onDestroyView.
     */
    private Thread eventlogThread = new Thread(eventlogLoop);

    /**
     * True while the player is shrunk to the corner box. A tap then maximizes it instead of
     * toggling the overlay.
     */
    private boolean minimized;

    /**
     * Set while a popup menu is open. The overlay stays up, no auto-hide is scheduled, and
     * toggling can only show it.
     */
    private boolean isOverlayForced;
    /**
     * Set while the details panel is open. showControls then does nothing, so keys and taps can't
     * bring the overlay over the panel.
     */
    private boolean isOverlayHideForced;

    /**
     * True while the user drags the seek bar or while seekTo runs. It keeps refreshMediaController
     * from overwriting the dragged position and makes seekTo drop nested calls.
     */
    private boolean isSeeking;

    /**
     * Posted 5 s after each showControls. It fades the overlay out unless a popup is holding it.
     */
    private Runnable autoHideControls = new Runnable()
    {
        @Override
        public void run()
        {
            if (isOverlayForced)
            {
                return;
            }

            if (ui.id(R.id.Overlay).getView().getVisibility() == View.VISIBLE)
            {
                hideControls(true);
            }
        }
    };

    /**
     * A 1.5 s fade from opaque to transparent. fillAfter keeps the overlay invisible until the end
     * listener sets it gone and clears the animation, so the next show starts at full opacity.
     */
    private Animation overlayOutAnimation;

    /**
     * On television the fragment goes on the back stack, and elsewhere it is shown as an overlay.
     * This matches closePlayer, which pops the stack on television and removes the fragment
     * elsewhere. The event thread starts here, before any view exists.
     */
    public BasePlayerFragment()
    {
        setLayoutId(R.layout.player);
        setTitle(getApp().getString(R.string.Player_Title));
        setAddToBackStack(AndroidUtils.isTelevision);
        setOverlay(!AndroidUtils.isTelevision);
        setAllowDuplicates(false);

        eventlogThread.start();

        overlayOutAnimation = new AlphaAnimation(1, 0);
        overlayOutAnimation.setInterpolator(new AccelerateInterpolator());
        overlayOutAnimation.setDuration(1500);
        overlayOutAnimation.setFillAfter(true);
        overlayOutAnimation.setAnimationListener(new Animation.AnimationListener()
        {
            @Override
            public void onAnimationStart(final Animation animation)
            {
            }

            @Override
            public void onAnimationEnd(final Animation animation)
            {
                ui.id(R.id.Overlay).gone();
                ui.id(R.id.Overlay).getView().clearAnimation();
            }

            @Override
            public void onAnimationRepeat(final Animation animation)
            {
            }
        });
    }

    /**
     * Ends playback on any failure reported by the handlers below. It closes the player, passes
     * the error to the app, resets the progress indicator and shows the message in an OK dialog.
     * It does nothing once the fragment is no longer added.
     */
    @Override
    public void onException(final Throwable throwable)
    {
        if (!isAdded())
        {
            return;
        }

        closePlayer();

        getApp().onException(throwable);
        Progress.reset();

        Dialogs.show(getApp().getFragmentActivity(), null, throwable.getMessage(), null, getApp().getFragmentActivity().getString(R.string.Dialog_Button_OK), null, null, null);
    }

    /**
     * Rewind and fast-forward jump 30 s. Rewind is clamped at 0, so a position of 12000 ms seeks
     * to 0 rather than -18000. Without a player or a seekable item, the break still reaches return
     * true, so the key counts as handled either way. Other keys return false and pass on.
     */
    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event)
    {
        switch (keyCode)
        {
            case KeyEvent.KEYCODE_MEDIA_REWIND:
            {
                if (mediaPlayer == null || !item.seekable)
                {
                    break;
                }

                showControls();
                seekTo(Math.max(mediaPlayer.getPosition() - 30000, 0));
            }
            return true;

            case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
            {
                if (mediaPlayer == null || !item.seekable)
                {
                    break;
                }

                showControls();
                seekTo(mediaPlayer.getPosition() + 30000);
            }
            return true;

            default:
            {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean onKeyUp(final int keyCode, final KeyEvent event)
    {
        switch (keyCode)
        {
            case KeyEvent.KEYCODE_MENU:
            {
                toggleOverlayVisibility();
            }
            return true;

            // Back closes layers in order. An open details panel is collapsed first. Next, a
            // visible overlay is hidden unless a popup holds it. Only then is a ui stop event
            // queued and the player stopped and closed.
            case KeyEvent.KEYCODE_BACK:
            {
                if (ui.id(R.id.Details).isExist() && ui.id(R.id.Details).getView().getVisibility() == View.VISIBLE)
                {
                    ui.id(R.id.DetailsCollapseButton).click();
                }
                else if (!isOverlayForced && ui.id(R.id.Overlay).getView().getVisibility() == View.VISIBLE)
                {
                    toggleOverlayVisibility();
                }
                else
                {
                    trackPlayerEvent(Event.EventType.ui, Event.EventClass.stop, null);
                    stop();
                }
            }
            return true;

            case KeyEvent.KEYCODE_DPAD_CENTER:
            {
                toggleOverlayVisibility();
            }
            return true;

            case KeyEvent.KEYCODE_DPAD_UP:
            case KeyEvent.KEYCODE_DPAD_RIGHT:
            case KeyEvent.KEYCODE_DPAD_DOWN:
            case KeyEvent.KEYCODE_DPAD_LEFT:
            {
                showControls();
            }
            return true;

            // Toggles between play and pause, showing the controls first. Items that are not
            // pausable, such as an ad before it is clicked, ignore the key but still consume it.
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
            {
                if (mediaPlayer == null || !item.pausable)
                {
                    break;
                }

                final MediaPlayer.PlaybackStateType playbackState = mediaPlayer.getPlaybackState();
                if (item.pausable && playbackState == MediaPlayer.PlaybackStateType.Paused)
                {
                    showControls();
                    play();
                }
                else if (item.pausable && playbackState != MediaPlayer.PlaybackStateType.Paused)
                {
                    showControls();
                    pause();
                }
            }
            return true;

            default:
            {
                return false;
            }
        }
        return true;
    }

    /**
     * The Shutter view covers the video surface while the fragment is paused, and is removed again
     * on resume.
     */
    @Override
    public void onResume()
    {
        super.onResume();

        ui.id(R.id.Shutter).gone();
    }

    @Override
    public void onPause()
    {
        super.onPause();

        ui.id(R.id.Shutter).visible();
    }

    @Override
    public void onAudioFocusChange(final int focusChange)
    {
    }

    @Override
    public void onError(final Exception e)
    {
    }

    @Override
    public void onSubtitle(final String text)
    {
        ui.id(R.id.Subtitles).textOrGone(text);
    }

    @Override
    public void onDroppedFrames(final long droppedFrames)
    {
    }

    /**
     * Runs for every state change of the connected player. UI changes are posted to the root view
     * so they run on its UI thread whichever thread delivers the callback, and they are skipped
     * once the view is gone. After the switch, the item's own listener gets the same state; this
     * is how an ad item fires its start and complete tracking.
     */
    @Override
    public void onPlaybackStateChanged(final MediaPlayer.PlaybackStateType state)
    {
        switch (state)
        {
            case Ready:
            {
                if (isFirstReady)
                {
                    if (ui.getView() != null)
                    {
                        ui.getView().post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                showControls();
                            }
                        });
                    }

                    isFirstReady = false;
                }

                // Subtitle auswählen
                final String subtitleName = preferences.getSubtitleLanguage();
                // Reapplied on every Ready. It picks the first track whose name equals the saved
                // language, ignoring case; that name was stored when the user chose from the
                // language menu. Nothing changes when no language is saved or none matches.
                if (subtitleName != null)
                {
                    final List<MediaPlayer.TrackFormat> subtitleTracks = mediaPlayer.getSubtitleTracks();
                    if (subtitleTracks != null)
                    {
                        for (final MediaPlayer.TrackFormat trackFormat : subtitleTracks)
                        {
                            if (!StringUtils.equalsIgnoreCase(trackFormat.name, subtitleName))
                            {
                                continue;
                            }

                            mediaPlayer.setSubtitleTrack(trackFormat.track, trackFormat.format);

                            break;
                        }
                    }
                }

                // Every Ready, not just the first, also queues a session event describing the
                // player.
                final EventData.SessionEventData eventData = new EventData.SessionEventData();
                eventData.playerName = "ExoPlayer";
                eventData.playerVersion = "2.4.4";
                eventData.playerMode = "native";
                trackPlayerEvent(Event.EventType.player, Event.EventClass.session, eventData);
            }
            break;

            // Pause stops the watch clock and hides the buffering indicator.
            case Paused:
            {
                trackPlayerEvent(Event.EventType.player, Event.EventClass.pause, null);

                playClockTimer.stop();
                if (ui.getView() != null)
                {
                    ui.getView().post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            ui.id(R.id.BufferingProgress).visible(false);
                        }
                    });
                }
            }
            break;

            // Buffering shows the indicator but leaves the clock running. Only Playing starts the
            // clock; Paused, Ended and Stalling stop it.
            case Buffering:
            {
                trackPlayerEvent(Event.EventType.player, Event.EventClass.buffer, null);

                if (ui.getView() != null)
                {
                    ui.getView().post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            ui.id(R.id.BufferingProgress).visible(true);
                        }
                    });
                }
            }
            break;

            // The clock restarts here, so time spent paused or stalled is not counted as watched.
            case Playing:
            {
                trackPlayerEvent(Event.EventType.player, Event.EventClass.play, null);

                playClockTimer.start();
                if (ui.getView() != null)
                {
                    ui.getView().post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            ui.id(R.id.BufferingProgress).visible(false);
                        }
                    });
                }
            }
            break;

            // Ended queues a stop event and a closing session event, both without data, so neither
            // carries timeWatched or playbackPosition.
            case Ended:
            {
                trackPlayerEvent(Event.EventType.player, Event.EventClass.stop, null);
                trackPlayerEvent(Event.EventType.player, Event.EventClass.session, null);

                playClockTimer.stop();
                refreshView();
            }
            break;

            // Stalling stops the watch clock, although the event it queues is of class play.
            case Stalling:
            {
                trackPlayerEvent(Event.EventType.player, Event.EventClass.play, null);

                playClockTimer.stop();
            }
            break;
        }

        if (item != null && item.onPlaybackStateChangedListener != null)
        {
            item.onPlaybackStateChangedListener.onPlaybackStateChanged(mediaPlayer, state);
        }
    }

    /**
     * Marks every later event with ignoreRelations. Trailer and additional videos are marked
     * regardless of this setting.
     */
    public void setEventIgnoreRelations(final boolean eventIgnoreRelations)
    {
        this.eventIgnoreRelations = eventIgnoreRelations;
    }

    /**
     * Builds an event for the current item and appends it to the log for the next upload. With no
     * item, or an asset ID of 0, nothing is queued and no audit number is used up, because the
     * return comes before getAndIncrement.
     */
    protected void trackPlayerEvent(final Event.EventType eventType, final Event.EventClass eventClass, final EventData eventData)
    {
        if (item == null || item.asset.assetID == 0)
        {
            return;
        }

        final Event event = new Event();
        event.userID = api.getCustomer().userID;
        event.userGroupID = api.getCustomer().userGroupID;
        event.ignoreRelations = eventIgnoreRelations;
        if (item.asset.videoType == Asset.VideoType.additional || item.asset.videoType == Asset.VideoType.trailer)
        {
            event.ignoreRelations = true;
        }
        event.assetID = item.asset.assetID;
        event.licenseType = item.licenseType;
        event.playerSessionID = sessionID;
        event.eventAuditNumber = eventAuditNumber.getAndIncrement();
        event.eventType = eventType;
        event.eventClass = eventClass;

        // Only Unknown, Playing and Paused are mapped. In other states such as Buffering or
        // Seeking, and when there is no player, playerState keeps the Event default.
        if (mediaPlayer != null)
        {
            // Player state is mapped from the playback state
            switch (mediaPlayer.getPlaybackState())
            {
                case Unknown:
                {
                    event.playerState = Event.PlayerState.unknown;
                }
                break;

                case Playing:
                {
                    event.playerState = Event.PlayerState.playing;
                }
                break;

                case Paused:
                {
                    event.playerState = Event.PlayerState.paused;
                }
                break;
            }
        }
        event.eventData = eventData;
        // The event time is seconds since the epoch, stored as a float.
        event.eventTime = System.currentTimeMillis() / 1000.0f;

        // Only events with data get watched time and position. A clock of 90500 ms gives
        // timeWatched 90.5. Heartbeat and session events from Ready carry data; pause, stop and
        // all ui events pass null.
        if (eventData != null)
        {
            eventData.timeWatched = playClockTimer.getClock() / 1000.0f;
            if (mediaPlayer != null)
            {
                eventData.playbackPosition = mediaPlayer.getPosition() / 1000;
            }
        }

        eventlog.add(event);
        Log.debug(this, "trackPlayerEvent", event.toString());
    }

    /**
     * Posts a snapshot of the log in one call, then removes exactly those events, so events queued
     * during the request stay for the next upload. If the call throws, nothing is removed and the
     * same events go out again next time. An empty log sends nothing.
     */
    private void uploadPlayerEvents() throws Exception
    {
        if (eventlog.isEmpty())
        {
            return;
        }

        final Models<Event> events = new Models<>();
        events.addAll(eventlog);

        final APICall postCall = new APIPostCall();
        postCall.setEntity(Event.class);
        postCall.setRequestBody(events);
        api.execute(postCall);

        eventlog.removeAll(events);

        Log.debug(this, "uploadPlayerEvents", "%d events uploaded (%s)", events.size(), events);
    }

    /**
     * Replaces the item with the listener's next one, passing the current item in.
     * setOnLoadListener must have been called first.
     */
    @Override
    public void onLoad() throws Exception
    {
        item = onLoadListener.onLoadPlayerItem(item);
    }

    private OnLoadListener onLoadListener;

    public void setOnLoadListener(final OnLoadListener onLoadListener)
    {
        this.onLoadListener = onLoadListener;
    }

    /**
     * Wires the controls and starts both background threads. onDestroyView must run before any
     * further onCreateView, because mediaControllerThread is started unconditionally and a Java
     * Thread cannot be started twice.
     */
    @Override
    protected void onCreateView()
    {
        ui.id(R.id.BackButton).clicked(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                showControls();

                try
                {
                    trackPlayerEvent(Event.EventType.ui, Event.EventClass.stop, null);
                    stop();
                }
                catch (Exception e)
                {
                    onException(e);
                }
            }
        });

        // Only brings up the system volume panel for the music stream. ADJUST_SAME leaves the
        // level unchanged.
        ui.id(R.id.VolumeButton).clicked(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                showControls();
                final AudioManager audioManager = (AudioManager) getFragmentActivity().getSystemService(Context.AUDIO_SERVICE);
                audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_SAME, AudioManager.FLAG_SHOW_UI);
            }
        });

        ui.id(R.id.PlayStatusButton).clicked(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                showControls();
                try
                {
                    trackPlayerEvent(Event.EventType.ui, Event.EventClass.play, null);
                    play();
                }
                catch (Exception e)
                {
                    onException(e);
                }
            }
        });

        ui.id(R.id.PlayButton).clicked(new View.OnClickListener()
        {
            @Override
            public void onClick(final View v)
            {
                showControls();
                try
                {
                    trackPlayerEvent(Event.EventType.ui, Event.EventClass.play, null);
                    play();
                }
                catch (Exception e)
                {
                    onException(e);
                }
            }
        });

        ui.id(R.id.PauseButton).clicked(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                showControls();
                try
                {
                    trackPlayerEvent(Event.EventType.ui, Event.EventClass.pause, null);
                    pause();
                }
                catch (Exception e)
                {
                    onException(e);
                }
            }
        });

        // Builds the subtitle popup. isOverlayForced keeps the overlay up and stops auto-hide
        // until the dismiss listener clears it.
        ui.id(R.id.LanguageButton).clicked(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                isOverlayForced = true;
                showControls();

                final PopupMenu popupMenu = new PopupMenu(getFragmentActivity(), ui.id(R.id.PopupAnchor).getView());
                final Menu menu = popupMenu.getMenu();
                menu.add(MENU_GROUP_SUBTITLETRACKS, MENU_GROUP_SUBTITLETRACKS, Menu.NONE, "Ohne");
                popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener()
                {
                    @Override
                    public boolean onMenuItemClick(final MenuItem item)
                    {
                        trackPlayerEvent(Event.EventType.ui, Event.EventClass.subtitle_language, null);

                        // Decodes the ID built in the loop below. For track 2, format 1 the ID is
                        // 2000+1+510+1 = 2512; the index is 511, and 511/255 = 2, 511 % 255 = 1.
                        // "Ohne" has ID 2000, which gives -1: subtitles are turned off and the
                        // saved language is cleared.
                        final int itemIndex = item.getItemId() - MENU_GROUP_SUBTITLETRACKS - 1;
                        if (itemIndex == -1)
                        {
                            mediaPlayer.setSubtitleTrack(-1, -1);

                            preferences.setSubtitleLanguage(null);
                        }
                        else
                        {
                            mediaPlayer.setSubtitleTrack(itemIndex / 255, itemIndex % 255);

                            // Saves the entry's title, which is the track name. The Ready handler
                            // matches this name later to reapply the choice.
                            preferences.setSubtitleLanguage(item.getTitle().toString());
                        }
                        return true;
                    }
                });
                popupMenu.setOnDismissListener(new PopupMenu.OnDismissListener()
                {
                    @Override
                    public void onDismiss(final PopupMenu popupMenu)
                    {
                        isOverlayForced = false;
                        showControls();
                    }
                });
                // Item IDs encode track and format: group + 1 + track * 255 + format
                for (final MediaPlayer.TrackFormat trackFormat : mediaPlayer.getSubtitleTracks())
                {
                    menu.add(MENU_GROUP_SUBTITLETRACKS, MENU_GROUP_SUBTITLETRACKS + 1 + trackFormat.track * 255 + trackFormat.format, Menu.NONE, trackFormat.name);
                }
                // An exclusive checkable group turns the entries into radio items. The active
                // track is checked, or "Ohne" when no track is active.
                menu.setGroupCheckable(MENU_GROUP_SUBTITLETRACKS, true, true);

                final MediaPlayer.TrackFormat trackFormat = mediaPlayer.getSubtitleTrack();
                if (trackFormat != null)
                {
                    menu.findItem(MENU_GROUP_SUBTITLETRACKS + 1 + trackFormat.track * 255 + trackFormat.format).setChecked(true);
                }
                else
                {
                    menu.findItem(MENU_GROUP_SUBTITLETRACKS).setChecked(true);
                }
                popupMenu.show();
            }
        });

        // Lists each chapter with its start time and name. Choosing one seeks to its tcin seconds
        // converted to milliseconds, so tcin 95 seeks to 95000.
        ui.id(R.id.ChaptersButton).clicked(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                isOverlayForced = true;
                showControls();

                final PopupMenu popupMenu = new PopupMenu(getFragmentActivity(), ui.id(R.id.PopupAnchor).getView());
                final Menu menu = popupMenu.getMenu();
                popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener()
                {
                    @Override
                    public boolean onMenuItemClick(final MenuItem item)
                    {
                        seekTo(BasePlayerFragment.this.item.asset.chapters.get(item.getItemId() - MENU_GROUP_CHAPTER).tcin * 1000L);

                        return true;
                    }
                });
                popupMenu.setOnDismissListener(new PopupMenu.OnDismissListener()
                {
                    @Override
                    public void onDismiss(final PopupMenu popupMenu)
                    {
                        isOverlayForced = false;
                        showControls();
                    }
                });
                for (final Asset.Chapter chapter : item.asset.chapters)
                {
                    // The ID is 1000 plus the chapter's index, which the click handler subtracts
                    // again.
                    menu.add(MENU_GROUP_CHAPTER, MENU_GROUP_CHAPTER + item.asset.chapters.indexOf(chapter), Menu.NONE,
                            String.format("%s   %s",
                                    com.peldelio.framework.utilities.StringUtils.secondsToHumanShort(chapter.tcin), chapter.name));
                }

                popupMenu.show();
            }
        });

        ui.id(R.id.MinimizeButton).clicked(new View.OnClickListener()
        {
            @Override
            public void onClick(final View view)
            {
                minimize();
            }
        });

        // Progress and max are in milliseconds because refreshMediaController sets them from the
        // player. The label therefore divides by 1000, and release seeks to the raw progress: a
        // progress of 125000 shows 125 s and seeks to 125000 ms.
        ui.id(R.id.SeekBar).as(SeekBar.class).setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
            @Override
            public void onStartTrackingTouch(final SeekBar seekBar)
            {
                showControls();
                isSeeking = true;
            }

            @Override
            public void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser)
            {
                // Ignores changes made by refreshMediaController through setProgress. Only drags
                // between start and stop tracking update the label.
                if (!isSeeking)
                {
                    return;
                }

                showControls();

                final int position = progress / 1000;
                ui.id(R.id.Position).text(com.peldelio.framework.utilities.StringUtils.secondsToHumanShort(position));
            }

            @Override
            public void onStopTrackingTouch(final SeekBar seekBar)
            {
                showControls();
                // isSeeking must be cleared before seekTo below, or seekTo's own guard would
                // return without seeking.
                isSeeking = false;

                trackPlayerEvent(Event.EventType.ui, Event.EventClass.seek, null);

                seekTo(seekBar.getProgress());
            }
        });

        ui.id(R.id.DetailsExpandButton).clicked(new View.OnClickListener()
        {
            @Override
            public void onClick(final View v)
            {
                // Hides the overlay at once and locks it hidden. Focus moves to the collapse
                // button so a remote can close the panel again.
                isOverlayHideForced = true;
                hideControls(false);
                ui.id(R.id.DetailsExpandButton).gone();
                ui.id(R.id.DetailsCollapseButton).visible();
                ui.id(R.id.Details).visible();
                ui.id(R.id.DetailsCollapseButton).getView().requestFocus();
            }
        });

        ui.id(R.id.DetailsCollapseButton).clicked(new View.OnClickListener()
        {
            @Override
            public void onClick(final View v)
            {
                // Lifts the lock first, because showControls does nothing while
                // isOverlayHideForced is set.
                isOverlayHideForced = false;
                showControls();
                ui.id(R.id.DetailsExpandButton).visible();
                ui.id(R.id.DetailsCollapseButton).gone();
                ui.id(R.id.Details).gone();
            }
        });

        mediaControllerThread.start();
        if (eventlogThread.getState() == Thread.State.NEW)
        {
            eventlogThread.start();
        }

        // Phones and tablets lock to landscape while the player is open. onDestroyView and
        // minimize return to portrait.
        if (!AndroidUtils.isTelevision)
        {
            getFragmentActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        }

        getFragmentActivity().setFullscreen(true);
        getFragmentActivity().updateMenu();

        // Returns true for every action except UP, so the root view keeps receiving the gesture
        // until its UP. On UP a minimized player is maximized. Otherwise the item's click handler
        // runs if it has one, as an ad's click-through does, or the overlay is toggled.
        ui.getRootView().setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(final View view, final MotionEvent event)
            {
                if (event.getAction() == MotionEvent.ACTION_UP)
                {
                    if (!minimized)
                    {
                        if (item.onVideoClickListener != null)
                        {
                            item.onVideoClickListener.onVideoClick(mediaPlayer);
                        }
                        else
                        {
                            toggleOverlayVisibility();
                        }
                    }
                    else
                    {
                        maximize();
                    }

                    return false;
                }

                return true;
            }
        });
    }

    /**
     * Stops both threads and prepares fresh ones for a later view, and cancels a pending
     * auto-hide. setMediaPlayer(null) releases the player. Windowed mode returns, and
     * non-television devices go back to portrait. The interrupted event thread still makes one
     * last upload on its own.
     */
    @Override
    public void onDestroyView()
    {
        super.onDestroyView();

        mediaControllerThread.interrupt();
        mediaControllerThread = new Thread(mediaControllerLoop);

        AQUtility.removePost(autoHideControls);
        eventlogThread.interrupt();
        eventlogThread = new Thread(eventlogLoop);

        setMediaPlayer(null);

        getFragmentActivity().updateMenu();
        getFragmentActivity().setFullscreen(false);

        if (!AndroidUtils.isTelevision)
        {
            getFragmentActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    /**
     * Shows the item's name, description and credits, and sets seek bar and time-label visibility
     * from the item flags, then starts a new player. A null item marks the end of the load
     * sequence and closes the fragment.
     */
    @Override
    protected void onUpdateView()
    {
        if (item == null)
        {
            closePlayer();
            return;
        }

        ui.id(R.id.Name).text(item.asset.name);
        ui.id(R.id.NameSupplement).text(item.asset.nameSupplement);
        ui.id(R.id.Description).textOrGone(StringUtils.trim(item.asset.description));
        if (CollectionUtils.isNotEmpty(item.asset.productionCredits))
        {
            final Models<Asset.Credit.Item> items = new Models<>();
            // Flattens the credit groups into one list and skips groups with no items. An item
            // with an empty part takes its group's role, so an item under role "Director" with no
            // part shows "Director". The asset's credit items are changed in place.
            for (final Asset.Credit credit : item.asset.productionCredits)
            {
                if (CollectionUtils.isEmpty(credit.items))
                {
                    continue;
                }

                for (final Asset.Credit.Item creditItem : credit.items)
                {
                    if (StringUtils.isEmpty(creditItem.part))
                    {
                        creditItem.part = credit.role;
                    }

                    items.add(creditItem);
                }
            }

            ui.id(R.id.CreditsList).adapter(new ModelsAdapter<Asset.Credit.Item>(getContext(), R.layout.player_credits_items_item, 0, items)
            {
                @Override
                protected void fillView(final int position, final Asset.Credit.Item item, final View view, final UiQuery ui)
                {
                    ui.id(R.id.Name).text(item.name);
                    ui.id(R.id.Part).text(item.part);
                }
            });
        }
        // The expand button appears only when there is something to show: credits or a
        // description.
        ui.id(R.id.DetailsExpandButton).visible(CollectionUtils.isNotEmpty(item.asset.productionCredits) || StringUtils.isNotEmpty(item.asset.description));

        ui.id(R.id.SeekBar).enabled(item.seekable);
        ui.id(R.id.SeekBar).visible(item.showPosition);
        ui.id(R.id.Position).visible(item.showPosition);
        ui.id(R.id.Duration).visible(item.showPosition);

        setPlayer();
    }

    /**
     * Each call creates a fresh ExoPlayer, and setMediaPlayer releases the previous player first.
     * Being public, it can be overridden to supply another MediaPlayer.
     */
    public void setPlayer()
    {
        setMediaPlayer(new ExoPlayer());
    }

    public boolean isMinimized()
    {
        return minimized;
    }

    /**
     * Shrinks the content overlay to a 160×90 dp box, a 16:9 shape, in the bottom-right corner
     * with margins of 10. It also hides the controls and logo, leaves fullscreen and, off
     * television, returns to portrait. maximize undoes each step.
     */
    private void minimize()
    {
        hideControls(false);
        minimized = true;
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(AQUtility.dip2pixel(getActivity(), 160), AQUtility.dip2pixel(getActivity(), 90));
        lp.gravity = Gravity.BOTTOM | Gravity.RIGHT;
        getFragmentActivity().ui.id(R.id.ContentOverlay).getView().setLayoutParams(lp);
        getFragmentActivity().ui.id(R.id.ContentOverlay).margin(10.0f, 10.0f, 10.0f, 10.0f);
        ui.id(R.id.Logo).gone();
        getFragmentActivity().setFullscreen(false);

        if (!AndroidUtils.isTelevision)
        {
            getFragmentActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    private void maximize()
    {
        minimized = false;
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        getFragmentActivity().ui.id(R.id.ContentOverlay).getView().setLayoutParams(lp);
        getFragmentActivity().ui.id(R.id.ContentOverlay).margin(0.0f, 0.0f, 0.0f, 0.0f);
        ui.id(R.id.Logo).visible();
        getFragmentActivity().setFullscreen(true);

        if (!AndroidUtils.isTelevision)
        {
            getFragmentActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        }
    }

    /**
     * Shows the overlay when a popup forces it or when it is not visible, and hides it without
     * animation otherwise. A forced overlay is never hidden here.
     */
    private void toggleOverlayVisibility()
    {
        if (isOverlayForced || ui.id(R.id.Overlay).getView().getVisibility() != View.VISIBLE)
        {
            showControls();
        }
        else
        {
            hideControls(false);
        }
    }

    /**
     * Refreshes the controls at once, cancels a running fade and shows the overlay. It also
     * restarts the 5 s auto-hide. Keys, taps and drags all call this, so each interaction
     * postpones the hide. It does nothing while the details panel is open.
     */
    private void showControls()
    {
        if (isOverlayHideForced)
        {
            return;
        }

        refreshMediaController();

        ui.id(R.id.Overlay).getView().clearAnimation();
        ui.id(R.id.Overlay).visible();

        AQUtility.removePost(autoHideControls);
        if (!isOverlayForced)
        {
            AQUtility.postDelayed(autoHideControls, 5000);
        }
    }

    /**
     * With a remote player the controls stay visible and this returns at once. Otherwise any
     * running fade is cancelled before a new fade starts or the overlay is hidden immediately.
     */
    private void hideControls(final boolean animated)
    {
        if (mediaPlayer != null && mediaPlayer.isRemotePlayer())
        {
            return;
        }

        ui.id(R.id.Overlay).getView().clearAnimation();

        if (animated)
        {
            ui.id(R.id.Overlay).animate(overlayOutAnimation);
        }
        else
        {
            ui.id(R.id.Overlay).gone();
        }
    }

    /**
     * Refreshes the controls once per second on the UI thread. Started in onCreateView and
     * interrupted in onDestroyView, which ends the loop silently and readies a new thread.
     */
    private final Runnable mediaControllerLoop = new Runnable()
    {
        @Override
        public void run()
        {
            try
            {
                while (true)
                {
                    Thread.sleep(1000);

                    // Views may only be changed on the UI thread, so each tick hands the refresh
                    // to the activity's UI thread.
                    getFragmentActivity().runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            refreshMediaController();
                        }
                    });
                }
            }
            catch (InterruptedException e)
            {
            }
        }
    };
    private Thread mediaControllerThread = new Thread(mediaControllerLoop);

    /**
     * Brings the seek bar, time labels and buttons in line with the player. Position and duration
     * arrive in milliseconds: position 65000 and duration 5400000 give labels for 65 s and 5400 s.
     * A duration of 1 or less, before the media length is known, hides the position controls.
     * Exceptions are only logged, so a failed refresh neither ends the tick loop nor a click
     * handler.
     */
    private void refreshMediaController()
    {
        if (mediaPlayer == null)
        {
            return;
        }

        try
        {
            final MediaPlayer.PlaybackStateType state = mediaPlayer.getPlaybackState();

            final int duration = (int) mediaPlayer.getDuration();
            if (duration > 1 && item.showPosition)
            {
                final int position = (int) mediaPlayer.getPosition();
                // Progress is left alone while dragging, seeking or buffering, so the bar doesn't
                // jump back to a stale player position.
                if (!isSeeking && state != MediaPlayer.PlaybackStateType.Seeking && state != MediaPlayer.PlaybackStateType.Buffering)
                {
                    ui.id(R.id.SeekBar).as(SeekBar.class).setProgress(position);
                    ui.id(R.id.SeekBar).as(SeekBar.class).setMax(duration);
                }
                ui.id(R.id.SeekBar).visible();

                final int positionSeconds = position / 1000;
                final int durationSeconds = duration / 1000;
                if (!isSeeking)
                {
                    ui.id(R.id.Position).text(com.peldelio.framework.utilities.StringUtils.secondsToHumanShort(positionSeconds));
                }
                ui.id(R.id.Position).visible();

                ui.id(R.id.Duration).text(com.peldelio.framework.utilities.StringUtils.secondsToHumanShort(durationSeconds));
                ui.id(R.id.Duration).visible();
            }
            else
            {
                ui.id(R.id.Position).gone();
                ui.id(R.id.SeekBar).gone();
                ui.id(R.id.Duration).gone();
            }
            // Also for items that hide the position, such as the ad and its quartile tracking.
            if (duration > 1 && item.onPositionChangedListener != null)
            {
                item.onPositionChangedListener.onPositionChangedListener(mediaPlayer, (int) mediaPlayer.getPosition() / 1000, duration / 1000);
            }

            // The play buttons show only when the item is pausable and paused. Pause shows when
            // the item is pausable and in any other state, Buffering included. The language button
            // needs subtitle tracks, and the chapters button needs a seekable item with chapters.
            ui.id(R.id.PlayButton).visible(item.pausable && state == MediaPlayer.PlaybackStateType.Paused);
            ui.id(R.id.PlayStatusButton).visible(item.pausable && state == MediaPlayer.PlaybackStateType.Paused);
            ui.id(R.id.PauseButton).visible(item.pausable && state != MediaPlayer.PlaybackStateType.Paused);
            ui.id(R.id.LanguageButton).visible(CollectionUtils.isNotEmpty(mediaPlayer.getSubtitleTracks()));
            ui.id(R.id.ChaptersButton).visible(item.seekable && CollectionUtils.isNotEmpty(item.asset.chapters));
        }
        catch (final Exception e)
        {
            Log.exception(this, "refreshMediaController", e);
        }
    }

    /**
     * Binds the surface to the new player first. The old player loses its listeners before it
     * stops, so its final state changes don't reach this fragment. When the new player is remote,
     * the local position in seconds goes into item.position so playback resumes there. The new
     * player is then set up and started, with the start position converted to milliseconds: 95 s
     * becomes 95000. Passing null only releases the old player. Failures go to onException, which
     * closes the player.
     */
    protected void setMediaPlayer(final MediaPlayer mediaPlayer)
    {
        if (mediaPlayer != null)
        {
            mediaPlayer.setSurface(ui.id(R.id.SurfaceView).as(SurfaceView.class));
        }
        try
        {
            if (BasePlayerFragment.this.mediaPlayer != null)
            {
                if (mediaPlayer != null && mediaPlayer.isRemotePlayer())
                {
                    item.position = BasePlayerFragment.this.mediaPlayer.getPosition() / 1000;
                }

                BasePlayerFragment.this.mediaPlayer.setOnPlaybackStateChanged(null);
                BasePlayerFragment.this.mediaPlayer.setOnTextListener(null);
                BasePlayerFragment.this.mediaPlayer.stop();
                BasePlayerFragment.this.mediaPlayer.unload();
                BasePlayerFragment.this.mediaPlayer.disconnect();
            }
            BasePlayerFragment.this.mediaPlayer = mediaPlayer;
            if (BasePlayerFragment.this.mediaPlayer == null)
            {
                return;
            }
            BasePlayerFragment.this.mediaPlayer.connect();
            BasePlayerFragment.this.mediaPlayer.setTitle(item.asset.name);
            BasePlayerFragment.this.mediaPlayer.setOnPlaybackStateChanged(BasePlayerFragment.this);
            BasePlayerFragment.this.mediaPlayer.setOnTextListener(BasePlayerFragment.this);
            BasePlayerFragment.this.mediaPlayer.setUrl(item.url);
            if (item.position > 0)
            {
                mediaPlayer.setInitPosition((int) (item.position * 1000));
            }
            BasePlayerFragment.this.mediaPlayer.load();
            BasePlayerFragment.this.mediaPlayer.play();
        }
        catch (final Exception e)
        {
            onException(e);
        }
    }

    /**
     * Refreshes the controls at once instead of waiting for the next one-second tick.
     */
    public void play()
    {
        try
        {
            mediaPlayer.play();
            refreshMediaController();
        }
        catch (final Exception e)
        {
            onException(e);
        }
    }

    public void pause()
    {
        try
        {
            mediaPlayer.pause();
            refreshMediaController();
        }
        catch (final Exception e)
        {
            onException(e);
        }
    }

    /**
     * Stopping always closes the fragment as well; there is no stopped state that stays on screen.
     */
    public void stop()
    {
        try
        {
            mediaPlayer.stop();
            closePlayer();
        }
        catch (final Exception e)
        {
            onException(e);
        }
    }

    /**
     * Drops the call while a drag or another seek is in progress. The flag is set only for the
     * duration of the call, and finally clears it even when the seek fails.
     */
    public void seekTo(final long position)
    {
        if (isSeeking)
        {
            return;
        }

        isSeeking = true;

        try
        {
            mediaPlayer.seekTo(position);
            refreshMediaController();
        }
        catch (final Exception e)
        {
            onException(e);
        }
        finally
        {
            isSeeking = false;
        }
    }

    /**
     * On television the fragment was added to the back stack, so it is popped. Elsewhere it was
     * shown as an overlay and is removed.
     */
    private void closePlayer()
    {
        if (!AndroidUtils.isTelevision)
        {
            getFragmentActivity().removeFragment(this);
        }
        else
        {
            getFragmentActivity().popFragmentStack();
        }
    }

    /**
     * Decides what plays next. Each onLoadPlayerItem call returns the ad, the preroll or the
     * feature, each at most once, and null when every stage has been used. Its state persists
     * between calls; reset or setAsset starts it over.
     */
    public static class OnLoadListener
    {
        /**
         * Resume position in seconds, taken from the first relation. It decides whether the ad is
         * skipped and where the feature starts.
         */
        protected long position;
        protected Asset asset;
        /**
         * Each flag is set when its stage is tried, even if the stage yields nothing, so a failed
         * ad or preroll is not attempted again.
         */
        protected boolean adPlayed;
        protected boolean prerollPlayed;
        protected boolean featurePlayed;
        /**
         * While true, a nonzero resume position skips the ad.
         */
        protected boolean adSkipIfPosition = true;

        @Inject
        private Context context;

        @Inject
        private API api;

        /**
         * The asset's videos, fetched once per asset and cleared by setAsset. The null check in
         * onLoadPlayerItem uses it to load videos and relations only once.
         */
        protected Videos videos;

        public OnLoadListener(final Asset asset)
        {
            // Injection must come before setAsset and any API call, because api and context are
            // only filled here.
            Di.inject(this);

            setAsset(asset);
        }

        public OnLoadListener()
        {
            this(null);
        }

        /**
         * A full reset clears all three flags. setAsset alone keeps adPlayed and prerollPlayed, so
         * switching asset doesn't replay the ad and preroll.
         */
        public void reset()
        {
            adPlayed = false;
            prerollPlayed = false;
            featurePlayed = false;
            setAsset(null);
        }

        public void setAsset(final Asset asset)
        {
            this.asset = asset;
            videos = null;
            position = 0;
            featurePlayed = false;
        }

        /**
         * Trace with no saved position: the first call returns the ad if a VAST response arrives,
         * the second the preroll if prerollID is nonzero, the third the feature, and the fourth
         * null. If the first relation has position 120, the ad condition is false on every call,
         * so the preroll and then the feature play. The asset must be set before the first call.
         */
        public PlayerItem onLoadPlayerItem(final PlayerItem item) throws Exception
        {
            if (videos == null)
            {
                APIGetCall getCall = new APIGetCall();
                getCall.setEntityId(asset.assetID);
                videos = api.getEntity(Videos.class, getCall);

                getCall = new APIGetCall();
                getCall.addParam("asset_ids", asset.assetID);
                final Models<Relation> relations = api.getEntities(Relation.class, getCall);
                if (CollectionUtils.isNotEmpty(relations))
                {
                    position = relations.get(0).playbackPosition;
                }
            }

            if (!adPlayed && (!adSkipIfPosition || position == 0))
            {
                adPlayed = true;
                final PlayerItem adItem = handleVast();
                if (adItem != null)
                {
                    return adItem;
                }
            }

            if (!prerollPlayed)
            {
                prerollPlayed = true;
                final PlayerItem prerollItem = handlePreroll();
                if (prerollItem != null)
                {
                    return prerollItem;
                }
            }

            if (!featurePlayed)
            {
                featurePlayed = true;
                final PlayerItem featureItem = handleFeature(item);
                if (featureItem != null)
                {
                    return featureItem;
                }
            }

            return null;
        }

        protected PlayerItem handleVast()
        {
            return handleVast("asset");
        }

        /**
         * Builds an ad item that can't be seeked or paused and shows no position, titled with the
         * ad banner string. Impression URLs fire as soon as the item is built, before playback.
         * Any failure, such as no VAST response or no matching media file, is logged and returns
         * null, so the sequence moves on to the preroll.
         */
        protected PlayerItem handleVast(final String zone)
        {
            try
            {
                final VASTModel vast = api.getVast(zone, asset.name, CollectionUtils.isNotEmpty(asset.genresMain) ? asset.genresMain.get(0).name : null);
                if (vast == null)
                {
                    return null;
                }

                final PlayerItem item = new PlayerItem();
                item.seekable = false;
                item.showPosition = false;
                item.pausable = false;

                item.asset = new Asset();
                item.asset.name = context.getString(R.string.AdBanner_Title);

                // Picks the narrowest mp4 at least 768 px wide on smartphones, or 1280 px
                // elsewhere. With widths 640, 1280 and 1920, both cases pick 1280. If none
                // qualifies, get() throws and the catch returns null.
                final int resolution = AndroidUtils.isSmartphone ? 768 : 1280;
                item.url = Stream.of(vast.getMediaFiles()).filter(mediaFile -> StringUtils.equalsIgnoreCase(mediaFile.getType(), "video/mp4") && mediaFile.getWidth() >= resolution).sortBy(mediaFile -> mediaFile.getWidth()).findFirst().get().getValue();

                for (final String url : vast.getImpressions())
                {
                    api.fireAndForget(url);
                }

                final VideoClicks videoClicks = vast.getVideoClicks();
                // Click tracking URLs fire on every tap. On television nothing more happens, so
                // later taps fire them again.
                item.onVideoClickListener = player -> {
                    for (final String url : videoClicks.getClickTracking())
                    {
                        api.fireAndForget(url);
                    }

                    if (AndroidUtils.isTelevision)
                    {
                        return;
                    }

                    // After the first click the ad becomes pausable, and clearing the handler
                    // makes later taps toggle the overlay instead. The player is paused and the
                    // click-through URL is opened in a new task.
                    item.pausable = true;
                    item.onVideoClickListener = null;

                    try
                    {
                        player.pause();
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }

                    Intent openUrlIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(videoClicks.getClickThrough()));
                    openUrlIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(openUrlIntent);
                };

                final HashMap<TRACKING_EVENTS_TYPE, List<String>> trackingEvents = vast.getTrackingUrls();
                // Fires the start URLs at Ready and the complete URLs at Ended; the fragment
                // forwards every state change to this listener.
                item.onPlaybackStateChangedListener = (player, state) -> {
                    switch (state)
                    {
                        case Ready:
                        {
                            for (final String url : trackingEvents.get(TRACKING_EVENTS_TYPE.start))
                            {
                                api.fireAndForget(url);
                            }
                        }
                        break;

                        case Ended:
                        {
                            for (final String url : trackingEvents.get(TRACKING_EVENTS_TYPE.complete))
                            {
                                api.fireAndForget(url);
                            }
                        }
                        break;
                    }
                };
                // The flags belong to this ad item, so each quartile fires at most once. Position
                // and duration arrive as whole seconds from refreshMediaController. For a 30 s ad,
                // position 8 gives 0.27 and fires the first quartile, 15 fires the midpoint, and
                // 23 gives 0.77 and fires the third quartile. A jump past several thresholds fires
                // all of them in one call.
                item.onPositionChangedListener = new PlayerItem.OnPositionChangedListener()
                {
                    private boolean firstQuartileTracked;
                    private boolean midpointTracked;
                    private boolean thirdQuartileTracked;

                    @Override
                    public void onPositionChangedListener(final MediaPlayer player, final int position, final int duration)
                    {
                        final float ratio = (float) position / duration;

                        if (!firstQuartileTracked && ratio >= 0.25)
                        {
                            firstQuartileTracked = true;

                            for (final String url : trackingEvents.get(TRACKING_EVENTS_TYPE.firstQuartile))
                            {
                                api.fireAndForget(url);
                            }
                        }
                        if (!midpointTracked && ratio >= 0.5)
                        {
                            midpointTracked = true;

                            for (final String url : trackingEvents.get(TRACKING_EVENTS_TYPE.midpoint))
                            {
                                api.fireAndForget(url);
                            }
                        }
                        if (!thirdQuartileTracked && ratio >= 0.75)
                        {
                            thirdQuartileTracked = true;

                            for (final String url : trackingEvents.get(TRACKING_EVENTS_TYPE.thirdQuartile))
                            {
                                api.fireAndForget(url);
                            }
                        }
                    }
                };

                return item;
            }
            catch (Exception e)
            {
                Log.exception("PlayerFragment", "onLoadPlayerItem", e);

                return null;
            }
        }

        /**
         * Returns nothing when prerollID is 0. Otherwise it fetches the preroll's asset and videos
         * and plays the DASH URL with the preroll's license type. showPosition keeps the
         * PlayerItem default. Failures are logged and return null, so the feature follows.
         */
        protected PlayerItem handlePreroll()
        {
            if (asset.prerollID == 0)
            {
                return null;
            }

            try
            {
                final PlayerItem item = new PlayerItem();
                item.seekable = false;
                item.pausable = false;

                APICall getCall = new APIGetCall();
                getCall.setEntityId(asset.prerollID);
                item.asset = api.getEntity(Asset.class, getCall);

                getCall = new APIGetCall();
                getCall.setEntityId(asset.prerollID);
                final Videos prerollVideos = api.getEntity(Videos.class, getCall);
                item.url = prerollVideos.templates.defaultVideo.mpd.url;
                item.licenseType = prerollVideos.licenseType;

                return item;
            }
            catch (Exception e)
            {
                Log.exception("PlayerFragment", "onLoadPlayerItem", e);

                return null;
            }
        }

        /**
         * A live asset plays its HLS URL without seeking, pausing or a position display. Any other
         * asset plays its DASH URL, can be seeked and starts at the resume position. Both use the
         * videos that onLoadPlayerItem loaded.
         */
        protected PlayerItem handleFeature(final PlayerItem playerItem)
        {
            final PlayerItem item = new PlayerItem();
            item.asset = asset;

            if (asset.assetType == Asset.AssetType.live)
            {
                item.seekable = false;
                item.pausable = false;
                item.showPosition = false;
                item.url = videos.templates.defaultVideo.m3u8.url;
            }
            else
            {
                item.seekable = true;
                item.url = videos.templates.defaultVideo.mpd.url;
                item.position = position;
            }

            item.licenseType = videos.licenseType;

            return item;
        }
    }
}
