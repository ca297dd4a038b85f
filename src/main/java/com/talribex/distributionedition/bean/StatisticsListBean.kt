/*
 * Wraps one page of StatisticsBean entries with count and page values.
 */
package com.talribex.distributionedition.bean

data class StatisticsListBean(val count: Int, val page: Int, val list: List<StatisticsBean>)
