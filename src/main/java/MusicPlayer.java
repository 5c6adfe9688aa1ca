/*
 * Plays one MIDI track at a time through a single static MIDP Player. play closes any current
 * track, loads /mid/<id>.mid, applies the stored volume and starts it. currentId -1 means nothing
 * is loaded, and it turns setVolume, stop, resume and release into no-ops.
 */
import java.io.InputStream;

import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * MIDP 2.0 音乐播放器
 */
public final class MusicPlayer {
	public static byte TYPE_MUSIC=1,TYPE_SOUND=1,TYPE_VOICE=2,TYPE_ALARM=3,
		TYPE_RING=4,TYPE_TONE=5;
	private static Player player;
	private static int currentId=-1,currentLoop=-1;
	/**
	 * Kept within 0..100 and reused for every track that play loads.
	 */
	static int volume=60;
	private static void loadMidi(int id,int loopCount){
		// Loads /mid/<id>.mid. A failure is only printed; play's failed start then clears currentId.
		InputStream stream = "".getClass()
				.getResourceAsStream("/mid/" + id + ".mid");
		try {
			player = Manager.createPlayer(stream, "audio/midi");
			player.realize();
			player.prefetch();
			player.setLoopCount(loopCount);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	public static void setVolume(int newVolume){
		volume=newVolume;
		// 150 is stored as 100 and -5 as 0.
		volume=Math.max(0,volume);
		volume=Math.min(100,volume);
		if(currentId==-1){return;}
		 VolumeControl vc = (VolumeControl) ((Controllable)player)
				.getControl("VolumeControl");
		vc.setLevel(volume);
	}
	//loop == -1表示循环播放
	public static void play(int id,int loop){
		// Asking for the track that is already playing does nothing, so it is not restarted.
		if(id==-1||id==currentId){return;}
		if(currentId!=-1){stopCurrent();}
		currentId=id;
		currentLoop=loop;
		loadMidi(id, loop);
		try{
			setVolume(volume);
			player.start();
		} catch(Exception e){
			// Nothing plays, so setVolume skips the player and a later play of this id loads again.
			stopCurrent();
			currentId=-1;
		}
	}
	/**
	 * Leaves currentId untouched; play sets it straight afterwards.
	 */
	private static void stopCurrent(){
		try {
			player.close();
		} catch (Exception e) {
		}
	}
	/**
	 * Resetting currentId means a later play of the same id loads it again.
	 */
	public static void release(){
		if(currentId==-1){return;}
		try {
			player.close();
			currentId=-1;
		} catch(Exception e){
		}
	}
	/**
	 * Pauses only; resume starts the same player again.
	 */
	public static void stop(){
		if(currentId==-1){return;}
		try {
			player.stop();
		} catch(Exception e){
		}
	}
	public static void resume(){
		if(currentId==-1){return;}
		try {
			player.start();
		} catch(Exception e){
		}
	}
}
