package de.torremex.wissen.epaper;

import de.torremex.diezeit.epaper.android.ZeitApplication;

public class StartZeitApplication extends ZeitApplication {
}
