/*
 * Callback interface that delivers one BeanData value to onBean.
 */
package app.device;

public interface BeanCallback {
  void onBean(BeanData value);
}
