/*
 * Wraps a toast call on System's static helpers into a Runnable, with its target, text and mode
 * fixed at construction, so it can run wherever a Runnable is accepted.
 */
package top.ralravex.script.js;

public final class SystemRunnable implements Runnable {
	public final int mode;
	public final System target;
	public final String arg;

	public SystemRunnable(System target, String arg, int mode) {
		this.mode = mode;
		this.target = target;
		this.arg = arg;
	}

	@Override
	public final void run() {
		// Mode 0 calls showLongToast; every other mode calls showToast.
		switch (mode) {
			case 0:
				System.showLongToast(target, arg);
				return;
			default:
				System.showToast(target, arg);
				return;
		}
	}
}
