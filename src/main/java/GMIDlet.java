import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet the phone starts: it hands the lifecycle to the single game canvas.
 */
public final class GMIDlet extends MIDlet
{

	protected void startApp()
	{
		// XMain's single instance takes every lifecycle call; this class keeps no state of its
		// own.
		XMain.getInstance().start(this);
	}

	protected void pauseApp()
	{
		XMain.getInstance().pause();
	}

	public void destroyApp(boolean unconditional)
	{
		XMain.getInstance().destroy();
	}
}
