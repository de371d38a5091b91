// Stand-in for Nokia's UI API (com.nokia.mid.ui.DirectGraphics), which no registry serves: the game only keeps a reference to it.
package com.nokia.mid.ui;

public interface DirectGraphics {
}
