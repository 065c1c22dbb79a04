package com.quavatra.yima.model;

import java.io.Serializable;

/**
 * Every field is a string, numeric ones included, so callers parse prices, counts and flags
 * themselves.
 */
public class TaobaoEntity implements Serializable {
	/**
	 * A fixed serialVersionUID keeps serialized instances readable after compatible field changes.
	 */
	private static final long serialVersionUID = -6414464454090322565L;
	public String ID;    //淘宝商品表ID
	public String SellerID;    //卖家ID
	public String GoodsID;    //商品ID
	public String Title;    //宝贝标题
	public String D_title;    //商品短标题
	public String Cid;    //宝贝类目ID
	public String Commission;    //推广佣金
	public String Pic;    //商品图片
	public String Introduce;    //推荐语
	public String Price;    //商品价格
	public String Org_Price;    //商品原价
	public String Sales_num;    //销量
	public String Dsr;    //宝贝描述评分
	public String Commission_queqiao;    //鹊桥推广佣金
	public String Commission_jihua;    //营销计划推广佣金
	public String IsTmall;    //是否天猫
	public String Quan_id;    //优惠券id
	public String Quan_condition;    //优惠券使用条件
	public String Quan_price;    //优惠券价格
	public String Quan_surplus;    //优惠券剩余量
	public String Quan_receive;    //用户已领取次数
	public String Quan_time;    //优惠券有效期限
	public String Quan_link;    //优惠券领取地址
	public String Quan_m_link;
	public String Jihua_link;    //营销计划链接
	public String Que_siteid;
	public String Jihua_shenhe;    //营销计划审核

}
