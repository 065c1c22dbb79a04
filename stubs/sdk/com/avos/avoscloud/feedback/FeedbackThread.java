// Stand-in for LeanCloud's feedback SDK (com.avos.avoscloud.feedback), which is not served: the default feedback
// thread, holding the contact given with it.
package com.avos.avoscloud.feedback;

public class FeedbackThread {
    private String contact;

    public void setContact(String contact) {
        this.contact = contact;
    }
}
