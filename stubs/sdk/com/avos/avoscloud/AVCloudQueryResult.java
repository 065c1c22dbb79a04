// Stand-in for LeanCloud's SDK (com.avos.avoscloud), which is not served: the answer to a CQL statement.
package com.avos.avoscloud;

public class AVCloudQueryResult {
}
