/**
 * The calls the frame loop makes on the game each frame.
 */
public interface GameListener {
   void onUpdate() throws Exception;
}
