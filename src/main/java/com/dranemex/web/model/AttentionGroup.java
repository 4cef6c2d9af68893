/*
 * Plain data holder for one group record, where every field is set and read through a matching
 * getter and setter with no checks, so values arrive exactly as the filler supplies them. Almost
 * all fields, including counts, flags, balances and times, are kept as String, so readers must
 * parse or string-compare them; only relation and follow are int. Fields left unset stay null for
 * String and 0 for int.
 */
package com.dranemex.web.model;

public class AttentionGroup {

	private String gid;// id
	private String group_name;// 群名
	private String fup;
	private String fid;
	private String private1;// 是否公开
	private String founder_uid;// 创建者id
	private String founder_name;// 创建者name

	private String introduce;// 介绍
	private String apply_word;// 申请认证说明
	private String tag;// 标签
	/**
	 * Kept as raw text with no date parsing here, so its format is whatever the source supplied.
	 */
	private String create_time;

	/**
	 * The balances and update times below are all Strings, so do arithmetic only after parsing
	 * them, and expect null if they were never set.
	 */
	private String thread_balance;// 发帖积分余额
	private String post_balance;// 回帖积分余额
	private String day_balance;// 日积分更新时间
	private String day_credit;// 日积分余额
	private String mon_balance;// 月积分更新时间
	private String mon_credit;// 月积分余额
	/**
	 * The is_ flags are Strings rather than booleans, so test them with equals against the
	 * expected text; an unset flag is null.
	 */
	private String is_specialty;// 是否为专业群
	private String level;// 群等级权限
	private String is_authority;// 是否需要审核
	private String is_verification;// 是否申请验证
	private String is_vip;// 是否收费
	private String is_auth;// 是否实名制
	private String phone;// 负责人联系电话
	private String qq;// 负责人qq

	/**
	 * Because status is a String, compare it as "1".equals(getStatus()); a == check against a
	 * literal may fail even when the text matches.
	 */
	private String status;// 状态 0 待审核 1 审核通过 2 反对 3 确认公开 4 确认不公开 5已删除

	private String assessor_uid;// 指定审核id
	private String assessor_name;// 指定审核姓名
	private String assessor_ip;// 当前审核ip
	private String is_vip_download;// 是否v群自由下载
	private String is_strangeradd;// 是否允许陌生人任意圈注册

	private String group_hot;// 今日热度
	/**
	 * Counters are Strings: concatenating member_num "12" and thread_num "3" gives "123", not 15,
	 * so parse them with Integer.parseInt first, which throws on null or non-numeric text.
	 */
	private String member_num;// 群成员数
	private String thread_num;// 主题总数
	private String post_num;// 回复总数
	private String balance_num;// 帖增删积分总数
	private String credit_num;// 回帖增删积分总数
	/**
	 * Check for null or empty before splitting on the comma, since calling split on a null field
	 * throws.
	 */
	private String new_member;// 最新加入成员(前10个) 用逗号(,)间隔
								// 只提供成员uid
	private String new_apply;// 最新审核会员 说明同上
	private String month_hot;// 月度话题
	private String sum_hot;// 总话题

	private String logo;// logo
	private String title;// 主标题
	private String brief;// 标题辅助说明
	private String code;// 专业群编码

	/**
	 * 以下字段是关注群独有属性
	 */
	private int relation;
	/**
	 * As an int it is 0 until set, which is neither of the two documented values, so 0 means
	 * setFollow was never called.
	 */
	private int follow;// 1关注，2未关注

	public String getGid() {
		return gid;
	}

	public String getGroup_name() {
		return group_name;
	}

	public String getFup() {
		return fup;
	}

	public String getFid() {
		return fid;
	}

	public String getPrivate1() {
		return private1;
	}

	public String getFounder_uid() {
		return founder_uid;
	}

	public String getFounder_name() {
		return founder_name;
	}

	public String getIntroduce() {
		return introduce;
	}

	public String getApply_word() {
		return apply_word;
	}

	public String getTag() {
		return tag;
	}

	public String getCreate_time() {
		return create_time;
	}

	public String getThread_balance() {
		return thread_balance;
	}

	public String getPost_balance() {
		return post_balance;
	}

	public String getDay_balance() {
		return day_balance;
	}

	public String getDay_credit() {
		return day_credit;
	}

	public String getMon_balance() {
		return mon_balance;
	}

	public String getMon_credit() {
		return mon_credit;
	}

	public String getIs_specialty() {
		return is_specialty;
	}

	public String getLevel() {
		return level;
	}

	public String getIs_authority() {
		return is_authority;
	}

	public String getIs_verification() {
		return is_verification;
	}

	public String getIs_vip() {
		return is_vip;
	}

	public String getIs_auth() {
		return is_auth;
	}

	public String getPhone() {
		return phone;
	}

	public String getQq() {
		return qq;
	}

	public String getStatus() {
		return status;
	}

	public String getAssessor_uid() {
		return assessor_uid;
	}

	public String getAssessor_name() {
		return assessor_name;
	}

	public String getAssessor_ip() {
		return assessor_ip;
	}

	public String getIs_vip_download() {
		return is_vip_download;
	}

	public String getIs_strangeradd() {
		return is_strangeradd;
	}

	public String getGroup_hot() {
		return group_hot;
	}

	public String getMember_num() {
		return member_num;
	}

	public String getThread_num() {
		return thread_num;
	}

	public String getPost_num() {
		return post_num;
	}

	public String getBalance_num() {
		return balance_num;
	}

	public String getCredit_num() {
		return credit_num;
	}

	public String getNew_member() {
		return new_member;
	}

	public String getNew_apply() {
		return new_apply;
	}

	public String getMonth_hot() {
		return month_hot;
	}

	public String getSum_hot() {
		return sum_hot;
	}

	public String getLogo() {
		return logo;
	}

	public String getTitle() {
		return title;
	}

	public String getBrief() {
		return brief;
	}

	public String getCode() {
		return code;
	}

	public int getRelation() {
		return relation;
	}

	public int getFollow() {
		return follow;
	}

	public void setGid(String gid) {
		this.gid = gid;
	}

	public void setGroup_name(String group_name) {
		this.group_name = group_name;
	}

	public void setFup(String fup) {
		this.fup = fup;
	}

	public void setFid(String fid) {
		this.fid = fid;
	}

	public void setPrivate1(String private1) {
		this.private1 = private1;
	}

	public void setFounder_uid(String founder_uid) {
		this.founder_uid = founder_uid;
	}

	public void setFounder_name(String founder_name) {
		this.founder_name = founder_name;
	}

	public void setIntroduce(String introduce) {
		this.introduce = introduce;
	}

	public void setApply_word(String apply_word) {
		this.apply_word = apply_word;
	}

	public void setTag(String tag) {
		this.tag = tag;
	}

	public void setCreate_time(String create_time) {
		this.create_time = create_time;
	}

	public void setThread_balance(String thread_balance) {
		this.thread_balance = thread_balance;
	}

	public void setPost_balance(String post_balance) {
		this.post_balance = post_balance;
	}

	public void setDay_balance(String day_balance) {
		this.day_balance = day_balance;
	}

	public void setDay_credit(String day_credit) {
		this.day_credit = day_credit;
	}

	public void setMon_balance(String mon_balance) {
		this.mon_balance = mon_balance;
	}

	public void setMon_credit(String mon_credit) {
		this.mon_credit = mon_credit;
	}

	public void setIs_specialty(String is_specialty) {
		this.is_specialty = is_specialty;
	}

	public void setLevel(String level) {
		this.level = level;
	}

	public void setIs_authority(String is_authority) {
		this.is_authority = is_authority;
	}

	public void setIs_verification(String is_verification) {
		this.is_verification = is_verification;
	}

	public void setIs_vip(String is_vip) {
		this.is_vip = is_vip;
	}

	public void setIs_auth(String is_auth) {
		this.is_auth = is_auth;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public void setQq(String qq) {
		this.qq = qq;
	}

	/**
	 * Accepts any text, so the codes 0 to 5 listed on the field are not enforced here.
	 */
	public void setStatus(String status) {
		this.status = status;
	}

	public void setAssessor_uid(String assessor_uid) {
		this.assessor_uid = assessor_uid;
	}

	public void setAssessor_name(String assessor_name) {
		this.assessor_name = assessor_name;
	}

	public void setAssessor_ip(String assessor_ip) {
		this.assessor_ip = assessor_ip;
	}

	public void setIs_vip_download(String is_vip_download) {
		this.is_vip_download = is_vip_download;
	}

	public void setIs_strangeradd(String is_strangeradd) {
		this.is_strangeradd = is_strangeradd;
	}

	public void setGroup_hot(String group_hot) {
		this.group_hot = group_hot;
	}

	/**
	 * Replaces the count text outright; nothing increments it here, so callers compute the new
	 * value themselves.
	 */
	public void setMember_num(String member_num) {
		this.member_num = member_num;
	}

	public void setThread_num(String thread_num) {
		this.thread_num = thread_num;
	}

	public void setPost_num(String post_num) {
		this.post_num = post_num;
	}

	public void setBalance_num(String balance_num) {
		this.balance_num = balance_num;
	}

	public void setCredit_num(String credit_num) {
		this.credit_num = credit_num;
	}

	/**
	 * Takes the whole comma-joined list as one String and overwrites the previous list rather than
	 * appending to it.
	 */
	public void setNew_member(String new_member) {
		this.new_member = new_member;
	}

	public void setNew_apply(String new_apply) {
		this.new_apply = new_apply;
	}

	public void setMonth_hot(String month_hot) {
		this.month_hot = month_hot;
	}

	public void setSum_hot(String sum_hot) {
		this.sum_hot = sum_hot;
	}

	public void setLogo(String logo) {
		this.logo = logo;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setBrief(String brief) {
		this.brief = brief;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public void setRelation(int relation) {
		this.relation = relation;
	}

	/**
	 * Stores any int, including values other than 1 and 2.
	 */
	public void setFollow(int follow) {
		this.follow = follow;
	}

}
