package com.valvorix.webgame;

import ait.com.webapplib.BaseApplication;

/**
 * The app's Application, named in the manifest. It keeps BaseApplication's network settings and
 * request helpers, which the billing code reaches through the application context.
 */
public class WebGameApplication extends BaseApplication {
}
