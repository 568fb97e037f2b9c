/*
 * Runs on the UI thread after the url is resolved: dismisses the loading dialog, then checks the
 * resolved download.
 */
package cn.m4399.operate;

class ResolvedUrlCallback implements Runnable {
    final ApkUrlResolver resolver;

    ResolvedUrlCallback(ApkUrlResolver resolver) {
        this.resolver = resolver;
    }

    @Override
    public void run() {
        resolver.loading.dismiss();
        ActionLauncher.checkDownloadStatus(resolver.activity, resolver.json);
    }
}
