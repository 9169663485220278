/*
 * Plays one bundled MIDI resource at a time through a single shared MMAPI Player, chosen by an
 * index into the parallel soundFiles and soundTypes arrays. play stops and closes the current
 * player, then builds and starts a fresh one, but only while soundOn is set. Indexes 0 and 1 loop
 * without end; index 2 plays once.
 */
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class MidiPlayer {
    static String[] soundFiles={"menu.mid","bg0.mid","sound1.mid"};
    static String[] soundTypes={"audio/midi","audio/midi","audio/midi"};
    private static Player player;
    static boolean soundOn=true;
    static boolean sfxOn=true;
    public MidiPlayer(){
        createPlayer(0);
    }
    public static void createPlayer(int index){
        InputStream is=null;
        // The leading slash makes the path absolute from the jar root, resolved through the String
        // class.
        is="".getClass().getResourceAsStream("/sound/"+soundFiles[index]);
        try {
            player=Manager.createPlayer(is, soundTypes[index]);
            player.realize();
            player.prefetch();
            if(index!=2){
                player.setLoopCount(-1);
            }
        } catch (Exception e) {
            e.printStackTrace();
            try {
                is.close();
            } catch (Exception ce) {
            }
        }
    }
    public static void play(int index){
        if(soundOn){
            stopAll();
            createPlayer(index);
            try {
                player.start();
            } catch (Exception e) {
            }
        }
    }
    public final static void stopPlayer(){
        // Exceptions are swallowed, so a call while no player exists yet or after it is closed
        // does nothing.
        try {
            player.stop();
            player.deallocate();
            player.close();
        } catch (Exception e) {
        }
        
    }
    public final static void stopAll() {
        stopPlayer();
    }

    public final static void closePlayer() {
        player.close();
    }
}
