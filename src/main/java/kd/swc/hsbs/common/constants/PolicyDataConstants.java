/*
 * Constants shared by the policy-data services: the basedata ids of the country whose
 * administrative divisions are matched, and of the currency that synced wages are kept in.
 */
package kd.swc.hsbs.common.constants;

/**
 * 政策数据常量
 */
public interface PolicyDataConstants {
    /** 中国（bd_country） */
    long BD_COUNTRY_CHINA_ID = 1000001L;
    /** 人民币（bd_currency） */
    long BD_CURRENCY_CNY_ID = 1L;
}
