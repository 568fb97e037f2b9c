package cn.m4399.operate.extension.ics;

import cn.m4399.operate.component.TranslucentFragment;

/**
 * The customer-service page: the service's web page in the SDK's host activity, opened through
 * {@link cn.m4399.operate.component.CustomerServiceLauncher#newCustomerServiceRoute()} with its url,
 * title and navigation mode. It is the SDK's translucent web page, under the name the routes give
 * the customer service.
 */
public class CustomerServiceFragment extends TranslucentFragment {
}
