// Stand-in for the uni-app host SDK (io.dcloud.feature.uniapp): only what this plug-in uses.
package io.dcloud.feature.uniapp.ui.action;

/** The attributes and styles a page gives a component. */
public abstract class AbsComponentData {
}
