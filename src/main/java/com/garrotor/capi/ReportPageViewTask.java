/*
 * Background task that hands one page view to the content model to store; success and failure are
 * both ignored.
 */
package com.garrotor.capi;

class ReportPageViewTask extends AbstractVerveTask<Void> {
  private final PageView pageView;

  public ReportPageViewTask(PageView pageView) {
    this.pageView = pageView;
  }

  @Override
  public Void call() throws Exception {
    getContentModel().addPageView(pageView);
    return null;
  }

  @Override
  public void finishedSuccessfully(Void object) {

  }

  @Override
  public void failed(Exception e) {

  }
}
