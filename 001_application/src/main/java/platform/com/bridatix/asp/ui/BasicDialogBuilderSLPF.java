package platform.com.bridatix.asp.ui;

import uicommon.com.bridatix.asp.ui.dialog.BasicDialogBuilder;

/**
 * The platform's name for the app's dialog builder.
 */
public class BasicDialogBuilderSLPF extends BasicDialogBuilder {
}
