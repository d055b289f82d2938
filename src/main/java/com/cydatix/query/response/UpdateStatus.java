package com.cydatix.query.response;

import lombok.Data;
import lombok.ToString;

/**
 * Reply of updateOnline and updateRetry; printed with the CommonStatus fields.
 */
@Data
@ToString(callSuper = true)
public class UpdateStatus extends CommonStatus {

}
