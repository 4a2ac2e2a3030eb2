/**
 * Supplies canvas defaults for the game: scores print as plain decimals, a game always counts as
 * finished, and hiding a running, unpaused game opens the menu.
 */
public class ScoreCanvas extends BaseCanvas {
    public void onResult(int result) {
    }

    public String formatNumber(int n) {
        return "" + n;
    }

    public boolean isFinished() {
        return true;
    }

    public void hideNotify() {
        // Sampled before super.hideNotify, which pauses the canvas.
        boolean goToMenu = this.running && !this.isPaused();
        super.hideNotify();
        if(goToMenu) {
            showMenu();
        }
    }
}
