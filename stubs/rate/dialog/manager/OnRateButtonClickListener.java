// Stand-in for the rating library's button callback (rate.dialog.manager, hotchemi Android-Rate 0.0.6), which is not served.
package rate.dialog.manager;

public interface OnRateButtonClickListener {
    void onClickButton(int which);
}
