/*
 * Chooses the LogicDialog subclass for a config's displayType and wires its main button to
 * authentication steps. Type 3 runs the main button's two links in order, type 4 offers the main
 * link or an other link, type 2 runs one link, and type 1 only reports auditing. Any other type
 * gets a confirm dialog that reports 57 when dismissed. In every step-driven dialog, a result of
 * 50 or 54 finishes the dialog, 55 (cancel) leaves it open silently, and any other code shows its
 * message and leaves it open for another try.
 */
package cn.m4399.operate.main.authenticate;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.m4399.operate.ResultCallback;
import cn.m4399.operate.util.Logger;
import cn.m4399.operate.util.Navigator;
import cn.m4399.operate.util.ResUtils;
import cn.m4399.operate.dialog.AbsDialog;
import cn.m4399.operate.dialog.ConfirmDialog;

class DialogFactory {
    /**
     * Any dismissal of this dialog, by confirm or otherwise, reports 57.
     */
    private static AbsDialog createMissingConfigDialog(
            Activity owner, final ResultCallback callback) {
        AbsDialog dialog = new ConfirmDialog(
                owner,
                new AbsDialog.Builder().setTitleRes(ResUtils.getStringId("m4399_ope_auth_logic_miss_config")));
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                callback.onResult(
                        57,
                        ResUtils.getString(ResUtils.getStringId("m4399_ope_auth_logic_miss_config")));
            }
        });
        return dialog;
    }

    static AbsDialog createDialog(
            final Activity owner, AuthConfig config, ResultCallback callback) {
        if (config.displayType == 3) {
            return new AndDialog(owner, config, callback);
        } else if (config.displayType == 4) {
            return new OrDialog(owner, config, callback);
        } else if (config.displayType == 2) {
            return new UnaryDialog(owner, config, callback);
        } else if (config.displayType == 1) {
            return new AuditDialog(owner, config, callback);
        }
        return createMissingConfigDialog(owner, callback);
    }

    private static class AndDialog extends LogicDialog {
        public AndDialog(
                Activity owner, AuthConfig config, ResultCallback callback) {
            super(owner, config, callback);
        }

        @Override
        protected void initData() {
            super.initData();

            bindClick(ResUtils.getId("m4399_ope_auth_logic_main_btn"),
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The second link runs only after the first step returns 50. For
                            // example, phone binding returns 50, the id-card step then returns 54,
                            // and the dialog finishes with 54, after which AuthManager restarts
                            // the flow.
                            runFirstStep(config.mainButton.firstLink, new ResultCallback() {
                                @Override
                                public void onResult(int code, String message) {
                                    Logger.debug(
                                            "///=== AndDialog AuthStep useFirstStep: %s, %s",
                                            code, message);
                                    if (code == 50) {
                                        runSecondStep(
                                                config.mainButton.secondLink,
                                                new ResultCallback() {
                                                    @Override
                                                    public void onResult(int code, String message) {
                                                        Logger.debug(
                                                                "///=== AndDialog AuthStep useSecondStep: %s, %s",
                                                                code, message);
                                                        if (code == 50
                                                                || code == 54) {
                                                            finishWith(code, message);
                                                        } else if (code != 55) {
                                                            Navigator.showMessage(message);
                                                        }
                                                    }
                                                });
                                    } else if (code == 54) {
                                        // A 54 from the first step ends the chain without running
                                        // the second step.
                                        finishWith(54, message);
                                    } else if (code != 55) {
                                        Navigator.showMessage(message);
                                    }
                                }
                            });
                        }
                    });
        }
    }

    private static class UnaryDialog extends LogicDialog {
        public UnaryDialog(
                Activity owner, AuthConfig config, ResultCallback callback) {
            super(owner, config, callback);
        }

        @Override
        protected void initData() {
            super.initData();

            bindClick(ResUtils.getId("m4399_ope_auth_logic_main_btn"),
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            runFirstStep(config.mainButton.firstLink, new ResultCallback() {
                                @Override
                                public void onResult(int code, String message) {
                                    Logger.debug(
                                            "///=== UnaryDialog AuthStep firstStep: %s, %s",
                                            code, message);
                                    if (code == 50
                                            || code == 54) {
                                        finishWith(code, message);
                                    } else if (code != 55) {
                                        Navigator.showMessage(message);
                                    }
                                }
                            });
                        }
                    });
        }
    }

    /**
     * The main button runs mainButton's first link in the first-step slot, and the other button
     * runs otherLink's first link in the second-step slot, so each button keeps its own cached
     * step.
     */
    private static class OrDialog extends LogicDialog {
        public OrDialog(
                Activity owner, AuthConfig config, ResultCallback callback) {
            super(owner, config, callback);
        }

        private void setupOtherButton() {
            // Hides the other button when there is no otherLink, so its click binding below cannot
            // be reached then.
            setupButton(ResUtils.getId("m4399_ope_auth_logic_other_btn"), config.otherLink);
            if (config.otherLink != null) {
                // adjust the gap between buttons
                TextView mainBtn = (TextView) findViewById(
                        ResUtils.getId("m4399_ope_auth_logic_main_btn"));
                ViewGroup.LayoutParams layoutParams = mainBtn.getLayoutParams();
                if (layoutParams instanceof ViewGroup.MarginLayoutParams) {
                    ViewGroup.MarginLayoutParams params =
                            (ViewGroup.MarginLayoutParams) layoutParams;
                    // With both buttons shown, the main button's top margin is set to 4dp.
                    params.topMargin = ResUtils.dpToPx(4.0F);
                    mainBtn.setLayoutParams(params);
                }
            }

            bindClick(ResUtils.getId("m4399_ope_auth_logic_other_btn"),
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            runSecondStep(config.otherLink.firstLink, otherCallback());
                        }
                    });
        }

        private ResultCallback otherCallback() {
            return new ResultCallback() {
                @Override
                public void onResult(int code, String message) {
                    Logger.debug("///=== OrDialog AuthStep: %s, %s", code, message);
                    if (code == 50
                            || code == 54) {
                        finishWith(code, message);
                    } else {
                        if (code != 55) {
                            Navigator.showMessage(message);
                        }
                    }
                }
            };
        }

        @Override
        protected void initData() {
            super.initData();

            setupOtherButton();
            bindClick(ResUtils.getId("m4399_ope_auth_logic_main_btn"),
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            runFirstStep(config.mainButton.firstLink, otherCallback());
                        }
                    });
        }
    }

    /**
     * Both the main button and the close button (through the onDeny override) report 54, so the
     * user cannot deny here. Since type 1 is chosen only for a close-style main button,
     * AuthManager passes this 54 to the caller rather than restarting.
     */
    private static class AuditDialog extends LogicDialog {
        public AuditDialog(
                Activity owner, AuthConfig config, ResultCallback callback) {
            super(owner, config, callback);
        }

        @Override
        protected void onDeny() {
            finishWithResId(
                    54, ResUtils.getStringId("m4399_ope_auth_logic_auditing"));
        }

        @Override
        protected void initData() {
            super.initData();

            bindClick(ResUtils.getId("m4399_ope_auth_logic_main_btn"),
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            finishWithResId(54,
                                    ResUtils.getStringId("m4399_ope_auth_logic_auditing"));
                        }
                    });
        }
    }
}
