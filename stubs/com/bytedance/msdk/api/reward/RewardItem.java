/*
 * Stand-in for the ad mediation SDK's RewardItem: handed to onRewardVerify; nobody reads its content.
 */
package com.bytedance.msdk.api.reward;

public class RewardItem {
}
