// Stand-in for the uni-app host SDK (io.dcloud.feature.uniapp): only what this plug-in uses.
package io.dcloud.feature.uniapp.ui.component;

/** The parent component that holds a component's view. */
public abstract class AbsVContainer {
}
