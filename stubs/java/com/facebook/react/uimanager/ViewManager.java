// Stand-in for React Native's ViewManager: the packages here register none.
package com.facebook.react.uimanager;

public abstract class ViewManager {
}
