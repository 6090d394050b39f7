package player.bridatix.asp.util;

import android.media.MediaPlayer;

import com.bridatix.asp.common.util.AspLogLevels;
import com.samsung.android.sdk.slinkcloud.CloudGatewayMediaStore;

import uicommon.com.bridatix.asp.IASPApplication;
import uicommon.com.bridatix.asp.ServiceLocator;
import uicommon.com.bridatix.asp.datamodel.IDataModel;
import uicommon.com.bridatix.asp.datamodel.IDevice;
import uicommon.com.bridatix.asp.util.IAudioPlayer;
import uicommon.com.bridatix.asp.util.Log;

public class MediaPlayerPreparer {
    private static final String TAG = "mfl_MediaPlayerPreparer";
    private static AspLogLevels.LogLevel LOG_LEVEL = AspLogLevels.LOGLEVEL_MEDIAPLAYER;

    /**
     * A no-op buffering listener, so that buffering callbacks during prepare have a listener to
     * call.
     */
    private static final MediaPlayer.OnBufferingUpdateListener NOOP_BUFFERING_LISTENER = new MediaPlayer.OnBufferingUpdateListener() {
        @Override public void onBufferingUpdate(MediaPlayer mp, int percent) {}
    };

    public static class PreparedPlayer {
        public PreparationState state = PreparationState.NOT_STARTED;
        public IAudioPlayer.Content content;
        public MediaPlayer player = new MediaPlayer();
        public int failureWhat = 0;
        public int failureExtra = 0;		
        
        public PreparedPlayer(IAudioPlayer.Content content) {
            if (content == null) {
                throw new IllegalArgumentException("Content must be non-null");
            }
            this.content = content;
        }
        
    }
    enum PreparationState {
        NOT_STARTED, PREPARING, PREPARED, FAILED
    }

    /**
     * At most one job exists at a time; every listener callback is checked against this job's
     * player.
     */
    PreparedPlayer currentJob;
    
    private final MediaPlayer.OnPreparedListener onPreparedListener = new MediaPlayer.OnPreparedListener() {
		@Override
		public void onPrepared(MediaPlayer mp) {
			// Callbacks from an abandoned player are ignored, so a late prepare result cannot mark
			// a newer job as PREPARED.
			if(currentJob != null && currentJob.player == mp){
				if (LOG_LEVEL.value() <= Log.DEBUG) {
					Log.d(TAG, "::onPrepared: prepare succeeded. Content: " + currentJob.content);
				}
				currentJob.state = PreparationState.PREPARED;
			}else{
				if (LOG_LEVEL.value() <= Log.ERROR) {
					Log.e(TAG, "::onPrepared: prepare succeeded for player that isn't the current job.");
				}
			}
		}
    };
    
    private final MediaPlayer.OnErrorListener onErrorListener = new MediaPlayer.OnErrorListener(){

		@Override
		public boolean onError(MediaPlayer mp, int what, int extra) {
			boolean handled = false;
			if(currentJob != null && currentJob.player == mp){
				if(currentJob.state == PreparationState.PREPARING){
					if (LOG_LEVEL.value() <= Log.DEBUG) {
						Log.d(TAG, "::onError: prepareAsync() failed. what: " + what + " extra: " + extra + " Content: " + currentJob.content);
					}
				}else{
					if (LOG_LEVEL.value() <= Log.ERROR) {
						Log.e(TAG, "::onError: Received error in unexpected state. what: " + what + " extra: " + extra + " Content: " + currentJob.content);
					}	
				}
				// Any error on the current player marks it FAILED, even outside PREPARING; the
				// codes are kept for whoever takes the player.
				currentJob.state = PreparationState.FAILED;
				currentJob.failureWhat = what;
				currentJob.failureExtra = extra;
				handled = true;
			}else{
				if (LOG_LEVEL.value() <= Log.ERROR) {
					Log.e(TAG, "::onPrepared: onError called for player that isn't the current job.");
				}
			}
			// Returns true only for the current job's player, so the error is reported as handled
			// only when this class has recorded it.
			return handled;
		}
    };
    
    private void killCurrentJob(boolean releasePlayer) {
        if (currentJob == null) {
            if (LOG_LEVEL.value() <= Log.VERBOSE) {
                Log.v(TAG, "::killCurrentJob: Killing current job (which is already null)");
            }
        } else {
            if (LOG_LEVEL.value() <= Log.DEBUG) {
                Log.d(TAG, "::killCurrentJob: Killing current job. state: " + currentJob.state + " content: " + currentJob.content);
            }
            
            if(releasePlayer){
                // detach the listeners before releasing the player
                MediaPlayer playerToBeDiscarded = currentJob.player;
                // Listeners are detached before reset and release, so no callback from the dying
                // player reaches the shared listeners.
                clearListeners(playerToBeDiscarded);
                playerToBeDiscarded.reset();
                playerToBeDiscarded.release();
            }

            currentJob = null;
        }
    }

    /**
     * Starts an asynchronous prepare of a MediaPlayer for the given content.
     *
     * If the same content is already being prepared, or has
     * finished being prepared, no action is taken. If asked to prepare a
     * different content than is currently being prepared, any current action is
     * stopped and the new prepare is started.
     *
     * This causes any previously prepared content to be abandoned. This also
     * means a prepare must be started before trying to take a prepared player
     *
     * @param content the content to prepare; must be non-null
     */
    public void startPrepare(IAudioPlayer.Content content) {
        if (content == null) {
            throw new IllegalArgumentException("Content must be non-null");
        }

        if (currentJob != null) {
            // Jobs count as the same content when their sourceId matches; deviceId is not
            // compared.
            if (currentJob.content.sourceId == content.sourceId) {
                switch (currentJob.state) {
                    case PREPARING:
                    case PREPARED:
                        // We're already working on or have finished this content. No op.
                        return;
                    case NOT_STARTED:
                        if (LOG_LEVEL.value() <= Log.ERROR) {
                            Log.e(TAG, "::startPrepare: Has a current job, but that job isn't started. How did that happen?");
                        }
                        throw new IllegalStateException("MediaPlayerPreparer has a currentJob, but it's not started. That shouldn't happn");
                    case FAILED:
                        // If we've failed, we can retry this song. Fall through
                        break;
                    default:
                        throw new IllegalStateException("Current job is in an unknown state");
                }
            }
        }

        // Different content. Go ahead and set up a new job. This will blow
        // away the currentJob
        killCurrentJob(true);
        
        String uri = getContentURI(content);
        
        if(uri == null){
        	if (LOG_LEVEL.value() <= Log.DEBUG) {
                Log.d(TAG, "::prepare: Quitting without initiating a prepare. Content: " + content);
            }
        	return;
        }
        
        if (LOG_LEVEL.value() <= Log.INFO) {
            Log.i(TAG, "::startPrepare: Preparing content: " + content);
        }
        
        // set up the player
        currentJob = new PreparedPlayer(content);
        setPrepareAsyncListeners(currentJob.player);
        // PREPARING is set before prepareAsync, so an error callback sees the expected state.
        currentJob.state = PreparationState.PREPARING;

        try {
            currentJob.player.setDataSource(uri);
            currentJob.player.prepareAsync();
        } catch (Exception e) {
            // setDataSource and prepareAsync failures are recorded as FAILED rather than thrown;
            // the job stays current so it can be taken or retried.
            currentJob.state = PreparationState.FAILED;
            if (LOG_LEVEL.value() <= Log.ERROR) {
                Log.e(TAG, "::startPrepare: Unexpected failure to start prepare. State set to: " + currentJob.state + " Content: " + content);
            }
        }
    }

    /**
     * Returns null for a LOCAL device, an unknown transport type or a device that cannot be found;
     * startPrepare then prepares nothing.
     */
    String getContentURI(IAudioPlayer.Content song) {
    	IDataModel dataModel = ServiceLocator.getWithClassName(IDataModel.class, "DataModel");
        IDevice device = dataModel.getDeviceById(song.deviceId);
        String uri = null;
        
    	if (device == null) {
			if (LOG_LEVEL.value() <= Log.ERROR) {
				Log.e(TAG, "::getContentURI: Could not get device id=" + song.deviceId);
			}
    	} else {
    		switch(device.getDeviceTransportType()){
	    		case LOCAL:
	    	        if (LOG_LEVEL.value() <= Log.DEBUG) {
	    	        	Log.d(TAG, "::getContentURI: Ignoring prepare request made for local device");
	    	        }
	    			break;
	    		case WEB_STORAGE:
	    			CloudGatewayMediaStore.Audio.Media.AudioUriBatch webUris = CloudGatewayMediaStore.Audio.Media.getAudioUriBatch(
	    					ServiceLocator.getWithClassName(IASPApplication.class, "ASPApplication").getContentResolver(), song.sourceId);
	            	
			        if(webUris.getLocalUri() != null){
			        	uri = webUris.getLocalUri().toString();
			        }else{
			        	uri = webUris.getHttpProxyUri().toString();
			        }
	            	
			        if(LOG_LEVEL.value() <= Log.DEBUG){
			        	Log.e(TAG, "::getContentURI: WEB_STORAGE type url : " + uri);
			        }

			        break;
	    		case SLINK:
		            CloudGatewayMediaStore.Audio.Media.AudioUriBatch slinkUris = CloudGatewayMediaStore.Audio.Media.getAudioUriBatch(
		            		ServiceLocator.getWithClassName(IASPApplication.class, "ASPApplication").getContentResolver(), song.sourceId);
		            // A local copy is preferred. Both remaining branches end up using the HTTP
		            // proxy URI.
		            if(slinkUris.getLocalUri() != null){
		                uri = slinkUris.getLocalUri().toString();
		            }else if(slinkUris.getSameAccessPointUri() != null){
		                uri = slinkUris.getHttpProxyUri().toString();
		            }else{
		                uri = slinkUris.getHttpProxyUri().toString();
		            }

		            if (LOG_LEVEL.value() <= Log.DEBUG) {
		                Log.e(TAG, "::getContentURI: SLINK type url : " + uri);
		            }
		            
		            break;
	    		default:
	    			if (LOG_LEVEL.value() <= Log.ERROR) {
		    	    	Log.e(TAG, "::getContentURI: Ignoring prepare request for unknown device type: " + device.getDeviceTransportType());
		    	    }
		    		break;
    		}
    	}

        return uri;
    }
    
    private void setPrepareAsyncListeners(MediaPlayer mp){
    	mp.setOnBufferingUpdateListener(NOOP_BUFFERING_LISTENER);
    	mp.setOnErrorListener(onErrorListener);
    	mp.setOnPreparedListener(onPreparedListener);
    	
    }
    
    private void clearListeners(MediaPlayer mp){
    	mp.setOnBufferingUpdateListener(null);
    	mp.setOnCompletionListener(null);
    	mp.setOnErrorListener(null);
    	mp.setOnInfoListener(null);
    	mp.setOnPreparedListener(null);
    	mp.setOnSeekCompleteListener(null);
    	mp.setOnVideoSizeChangedListener(null);
    }

    /**
     * If the Content that is prepared matches what is wanted, stops any action
     * that is currently taking place and returns a PreparedPlayer object. Note
     * that the caller is then responsible for that MediaPlayer. Returns null if
     * no prepare has been started, or if the current prepare is for different
     * content than is wanted
     *
     * @return Returns the prepared data if the currently prepared (or preparing)
     * content matches the requested content; null otherwise
     */
    public PreparedPlayer takePlayerForContent(IAudioPlayer.Content song) {
        PreparedPlayer returnJob = null;
        if ((currentJob != null) && currentJob.content.sourceId == song.sourceId) {
            if (LOG_LEVEL.value() <= Log.DEBUG) {
                Log.d(TAG, "::takePlayerForContent: Giving up player. state: " + currentJob.state + " content: " + currentJob.content);
            }
            returnJob = currentJob;
            // Listeners are removed but the player is not released, because the caller now owns
            // it.
            clearListeners(returnJob.player);
            // Passing false keeps the handed-over player alive while dropping it as the current
            // job.
            killCurrentJob(false);
        }

        return returnJob;
    }

}
