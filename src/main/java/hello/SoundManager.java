/*
 * Plays three WAV sounds loaded from resources as static MMAPI players, which the constructor
 * creates and realizes. playTrack stops and deallocates all three players before starting the one
 * chosen by number 0, 1 or 2, so only one sound plays at a time. setVolume stores the level and
 * applies it to each player that exists through its VolumeControl. Because the players are static,
 * constructing another instance replaces them.
 */
package hello;

import java.io.IOException;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public class SoundManager {

	static Player introPlayer = null;
	static Player tankPlayer = null;
	static Player hitPlayer = null;
	/**
	 * A value of 0 makes playTrack do nothing.
	 */
	public static int volume = 50;

        public SoundManager() {
            try {
                // A MediaException stops creation at the failing player and leaves the later ones
                // null. An IOException is ignored without any message.
                introPlayer = Manager.createPlayer(getClass().getResourceAsStream("/wave/sj.wav"), "audio/x-wav");
                introPlayer.realize();
                tankPlayer = Manager.createPlayer(getClass().getResourceAsStream("/wave/tankattack.wav"), "audio/x-wav");
                tankPlayer.realize();
                hitPlayer = Manager.createPlayer(getClass().getResourceAsStream("/wave/hj.wav"), "audio/x-wav");
                hitPlayer.realize();
                System.out.println(tankPlayer);
            } catch (MediaException e) {
                System.out.println(e);
            } catch (IOException ioe) {
            }
        }

        // sound volume setter:
        public static void setVolume(int v) {
            volume = v;
            try {
                if (tankPlayer != null) {
                    // realize comes first because MMAPI's getControl throws IllegalStateException
                    // on an unrealized player.
                    tankPlayer.realize();
                    VolumeControl vc = (VolumeControl) tankPlayer.getControl("VolumeControl");
                    if (vc != null) {
                        vc.setLevel(v);
                    }
                }
                if (hitPlayer != null) {
                    hitPlayer.realize();
                    VolumeControl vc = (VolumeControl) hitPlayer.getControl("VolumeControl");
                    if (vc != null) {
                        vc.setLevel(v);
                    }
                }
                if (introPlayer != null) {
                    introPlayer.realize();
                    VolumeControl vc = (VolumeControl) introPlayer.getControl("VolumeControl");
                    if (vc != null) {
                        vc.setLevel(v);
                    }
                }
            } catch (MediaException me) {
                System.out.println("setVolume error");
            }
        }

        public static void playTrack(int track) {
            // Silent too when the constructor could not create the last player, and so all three.
            if (volume == 0 || hitPlayer == null) {
                return;
            }
            try {
                // Stopping and deallocating every player before the chosen one is realized,
                // prefetched and started means a sound replaces any sound still playing. A track
                // number other than 0, 1 or 2 just leaves all of them stopped.
                introPlayer.stop();
                tankPlayer.stop();
                hitPlayer.stop();
                introPlayer.deallocate();
                tankPlayer.deallocate();
                hitPlayer.deallocate();
                if (track == 0) {
                    introPlayer.realize();
                    introPlayer.prefetch();
                    introPlayer.start();
                }
                if (track == 1) {
                    tankPlayer.realize();
                    tankPlayer.prefetch();
                    tankPlayer.start();
                }
                if (track == 2) {
                    hitPlayer.realize();
                    hitPlayer.prefetch();
                    hitPlayer.start();
                }
            } catch (MediaException e) {
            }
        }
	
}
