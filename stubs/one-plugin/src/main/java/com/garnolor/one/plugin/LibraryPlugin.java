// Stand-in for the maker's com.garnolor.one.plugin.LibraryPlugin: a plain pf4j Plugin.
package com.garnolor.one.plugin;

import org.pf4j.Plugin;
import org.pf4j.PluginWrapper;

public abstract class LibraryPlugin extends Plugin {

    protected LibraryPlugin(PluginWrapper wrapper) {
        super(wrapper);
    }
}
