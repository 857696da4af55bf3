package com.zennoro.su;
import com.wat.core.config.DaoCreator;
import com.wat.core.dal.DxNormalDataManager;
import com.wat.core.util.MathUtil;
import java.util.ArrayList;
import java.util.HashMap;

public class JsHnJsUtil {

	/**
	 * 门诊结算：将选中处方的明细汇总到dbgrid2，按费用类别汇总金额到dbgrid3
	 */
	@SuppressWarnings("unchecked")
	private static Object[] dbgrid1selected(HashMap<String, Object> paramap) {
		String flag = "0";
		String msg = "成功";
		String choscode = (String) paramap.get("choscode");
		DxNormalDataManager dbgrid1 = (DxNormalDataManager) paramap.get("dbgrid1");
		String kls = (String) paramap.get("kls");
		ArrayList<String> cfhlist = (ArrayList<String>) paramap.get("cfhlist");
		// jsms is compared by calling equals on it, so it must not be null once a detail row is
		// reached.
		String jsms = (String) paramap.get("jsms");
		String bxlx = (String) paramap.get("bxlx");
		// These unbox Integer values, so both keys must be present in paramap. A value of 0 or
		// less turns off the validity-day check below.
		int mzypyxts = (Integer) paramap.get("mzypyxts");
		int mzfzyxts = (Integer) paramap.get("mzfzyxts");
		String yblx = (String) paramap.get("ybbxlx");
		DxNormalDataManager getuseridcard = (DxNormalDataManager) paramap.get("getuseridcard");
		DxNormalDataManager nhfylbdao = (DxNormalDataManager) paramap.get("nhfylbdao");
		DxNormalDataManager dicfylb = (DxNormalDataManager) paramap.get("dicfylb");

		DxNormalDataManager dbgrid2 = DaoCreator.getNormalDao("dbgrid2dao");
		dbgrid2.reload();
		DxNormalDataManager dbgrid3 = DaoCreator.getNormalDao("dbgrid3dao");
		dbgrid3.reload();

		DxNormalDataManager cfmxbdao = DaoCreator.getNormalDao("cfmxbdao");
		// All detail lookups below search this one load, which covers the whole card (kls), not
		// just one prescription.
		cfmxbdao.reload(new Object[] { choscode, kls });

		// Taken once so every row is aged against the same instant.
		long curtime = System.currentTimeMillis();
		DxNormalDataManager mxdao = null;
		String lxbz = "";

		HashMap<String, String> maps = new HashMap<String, String>();

		for (int m = 0; m < dbgrid1.getRowCount(); m++) {
			String cfh = dbgrid1.getColumnValueAsString(m, "处方号");
			if (cfhlist.contains(cfh)) {
				// lx must not be null because it is trimmed. It picks the detail dao, and lxbz
				// must match the 标志 values in cfmxbdao for the 关联ID lookup to find anything.
				String lx = dbgrid1.getColumnValueAsString(m, "lx").trim();
				System.out.print("门诊处方明细类型为------：" + lx + "||||||");
				if ("检".equals(lx)) {
					mxdao = DaoCreator.getNormalDao("mzyzfzjcmxdao");
					lxbz = "1";
				} else if ("科".equals(lx)) {
					lxbz = "2";
					mxdao = DaoCreator.getNormalDao("mzyzksjzdao");
				} else {
					lxbz = "0";
					mxdao = DaoCreator.getNormalDao("mzyzxzccfmxdao");
				}
				mxdao.reload(new Object[] { kls, cfh });
				for (int i = 0; i < mxdao.getRowCount(); i++) {
					String rkey = mxdao.getColumnValueAsString(i, "RKEY");
					String bm = mxdao.getColumnValueAsString(i, "bm");
					String sfsf = mxdao.getColumnValueAsString(i, "是否收费");
					String sypl = mxdao.getColumnValueAsString(i, "频次");
					String yyts = mxdao.getColumnValueAsString(i, "天");
					String ypyl = mxdao.getColumnValueAsString(i, "剂量");
					String iszx = mxdao.getColumnValueAsString(i, "是否执行");
					// A blank 是否收费 counts as "0", so the row is not sent to cwcfmaps further down.
					if (sfsf == null || sfsf.trim().length() == 0) {
						sfsf = "0";
					}
					String fyzt = mxdao.getColumnValueAsString(i, "fyzt");
					String nhbm = "";
					String ybbm = "";
					String fybm = "";
					String fylb = "";
					String nhfylb = "";
					String nhfybm = "";
					String ybfylb = "";
					String ybfybm = "";
					int[] indexs = null;

					// When rkey is "-1", rows are matched by prescription number and code instead
					// of by 标志 and 关联ID.
					if ("-1".equals(rkey)) {
						indexs = cfmxbdao.finds(new String[] { "处方号", "编码" }, new Object[] { cfh, bm });
					} else {
						indexs = cfmxbdao.finds(new String[] { "标志", "关联ID" }, new Object[] { lxbz, rkey });
					}

					// Rows matched in cfmxbdao are marked fybz "1". Rows built only from the
					// detail dao are marked fybz "0".
					if (indexs != null && indexs.length > 0) {
						System.out.print("------处方号：" + cfh + "编码：" + bm + "关联ID：" + rkey + "是否收费：" + sfsf + "在门诊处方明细表中存在"
								+ indexs.length);
						// This stops the same cfh/bm/rkey from being added twice when it shows up
						// again.
						if (dbgrid2.find(new String[] { "cfh", "bm", "rkey" }, new String[] { cfh, bm, rkey }) >= 0) {
							continue;
						}
						double tempdj = 0;
						for (int j = 0; j < indexs.length; j++) {
							int row = indexs[j];
							int rows = -1;
							// 不等于0 查找同价格的已有行，找到则累加数量和金额
							if (j == 0) {
								rows = -1;
								// 插入dbgrid2处方凭据
							} else {
								String djString = cfmxbdao.getColumnValueAsString(row, "价格");
								rows = dbgrid2.find(new String[] { "cfh", "bm", "rkey", "dj" }, new String[] { cfh, bm, rkey, djString });
							}
							if (rows < 0) {
								dbgrid2.absolute(dbgrid2.insert(dbgrid2.getRowCount()));
								nhbm = cfmxbdao.getColumnValueAsString(row, "nhbm");
								ybbm = cfmxbdao.getColumnValueAsString(row, "ybbm");
								dbgrid2.setColumnValue("iszx", iszx);
								dbgrid2.setColumnValue("nhbm", nhbm);
								dbgrid2.setColumnValue("nhmc", cfmxbdao.getColumnValueAsString(row, "nhmc"));
								dbgrid2.setColumnValue("ybbm", ybbm);
								dbgrid2.setColumnValue("ybmc", cfmxbdao.getColumnValueAsString(row, "ybmc"));
								dbgrid2.setColumnValue("mc", cfmxbdao.getColumnValueAsString(row, "名称"));
								dbgrid2.setColumnValue("cfh", cfh);
								dbgrid2.setColumnValue("lb", cfmxbdao.getColumnValueAsString(row, "标志"));
								dbgrid2.setColumnValue("fybz", "1");
								// 费用编码
								fybm = cfmxbdao.getColumnValueAsString(row, "fybm");
								fylb = cfmxbdao.getColumnValueAsString(row, "fymc");
								// Apart from jsms "1", a blank category becomes code "0" and name
								// "空".
								if (!jsms.equals("1") && (fylb == null || "".equals(fylb))) {
									fybm = "0";
									fylb = "空";
								}
								dbgrid2.setColumnValue("fylb", fylb);
								dbgrid2.setColumnValue("fybm", fybm);
								dbgrid2.setColumnValue("dw", cfmxbdao.getColumnValueAsString(row, "计价单位"));
								dbgrid2.setColumnValue("ybdw", cfmxbdao.getColumnValueAsString(row, "ybjjdw"));
								dbgrid2.setColumnValue("gg", cfmxbdao.getColumnValueAsString(row, "规格"));
								dbgrid2.setColumnValue("sl", cfmxbdao.getColumnValueAsString(row, "数量"));
								dbgrid2.setColumnValue("dj", cfmxbdao.getColumnValueAsString(row, "价格"));
								dbgrid2.setColumnValue("je", cfmxbdao.getColumnValueAsString(row, "金额"));
								String ys = cfmxbdao.getColumnValueAsString(row, "处方医生");
								// When IS_MEDIASTINUS is "1", the supervisor is recorded as the
								// doctor, and the ID card is then read for the supervisor.
								if ("1".equals(getuseridcard.getDicValueAsString(ys, "IS_MEDIASTINUS"))) {
									ys = getuseridcard.getDicValueAsString(ys, "SUPERVISOR");
								}
								dbgrid2.setColumnValue("ys", ys);
								String yscardid = getuseridcard.getDicValueAsString(ys, "IDENTITY_ID");
								// A missing ID card is an error only when jsms is "0". The row is
								// still added.
								if ((yscardid == null || "".equals(yscardid)) && jsms.equals("0")) {
									DxNormalDataManager allsysuser = (DxNormalDataManager) paramap.get("allsysuser");
									flag = "1";
									msg = "处方号：" + cfh + "编码：" + bm + "处方医生：" + allsysuser.getDicValue(ys) + "未认证身份证,请先去完善个人信息。 ";
								}
								dbgrid2.setColumnValue("yscardid", yscardid);
								dbgrid2.setColumnValue("ypyl", ypyl);
								dbgrid2.setColumnValue("sypl", sypl);
								dbgrid2.setColumnValue("yyts", yyts);
								dbgrid2.setColumnValue("rq", Long.valueOf(cfmxbdao.getColumnValueAsLong(row, "处方时间")));
								dbgrid2.setColumnValue("bm", cfmxbdao.getColumnValueAsString(row, "编码"));
								dbgrid2.setColumnValue("kcls", cfmxbdao.getColumnValueAsString(row, "药品辅助编码"));
								dbgrid2.setColumnValue("ylfylb", cfmxbdao.getColumnValueAsString(row, "费用类别"));
								dbgrid2.setColumnValue("choscode", cfmxbdao.getColumnValueAsString(row, "choscode"));
								dbgrid2.setColumnValue("rkey", rkey);
								dbgrid2.setColumnValue("lx", lx);
								dbgrid2.setColumnValue("fyzt", fyzt);
								// 新农合的费用类别转换成对应的代码
								if (jsms.equals("1")) {
									nhfybm = cfmxbdao.getColumnValueAsString(row, "fybm");
									nhfylb = cfmxbdao.getColumnValueAsString(row, "fymc");
								} else if (jsms.equals("2")) {
									nhfylb = dicfylb.getDicValue(cfmxbdao.getColumnValueAsString(row, "费用类别"));
									ybfylb = dicfylb.getDicValue(cfmxbdao.getColumnValueAsString(row, "费用类别"));
									nhfybm = cfmxbdao.getColumnValueAsString(row, "费用类别");
									ybfybm = cfmxbdao.getColumnValueAsString(row, "费用类别");
								} else {
									// getfylb's result is trimmed, so it must not return null. A
									// result of "其它费" is looked up under the key "其他费".
									nhfylb = getfylb(nhbm, fylb, cfmxbdao.getColumnValueAsString(row, "标志"), yblx, bxlx).trim();
									if ("其它费".equals(nhfylb)) {
										nhfybm = nhfylbdao.getDicValue("其他费");
									} else {
										nhfybm = nhfylbdao.getDicValue(nhfylb);
									}
									ybfylb = getfylb(nhbm, fylb, cfmxbdao.getColumnValueAsString(row, "标志"), yblx, bxlx).trim();
									if ("其它费".equals(ybfylb)) {
										ybfybm = nhfylbdao.getDicValue("其他费");
									} else {
										ybfybm = nhfylbdao.getDicValue(ybfylb);
									}
								}
								dbgrid2.setColumnValue("nhfybm", nhfybm);
								dbgrid2.setColumnValue("nhfylb", nhfylb);
								dbgrid2.setColumnValue("ybfybm", ybfybm);
								dbgrid2.setColumnValue("ybfylb", ybfylb);
								dbgrid2.setColumnValue("zfbl", cfmxbdao.getColumnValueAsString(row, "MZZFBL"));
								dbgrid2.setColumnValue("jx", cfmxbdao.getColumnValueAsString(row, "剂型"));
								dbgrid2.setColumnValue("sfjbyp", cfmxbdao.getColumnValueAsString(row, "是否基本药品"));
								dbgrid2.setColumnValue("ypfl", cfmxbdao.getColumnValueAsString(row, "药品分类"));
								dbgrid2.setColumnValue("xmlb", cfmxbdao.getColumnValueAsString(row, "XMLB"));
								dbgrid2.setColumnValue("isyb", cfmxbdao.getColumnValueAsString(row, "是否医保"));

							} else {
								dbgrid2.setColumnValue("sl",
										MathUtil.add((Object) dbgrid2.getColumnValue(rows, "sl"), (Object) cfmxbdao
												.getColumnValueAsString(row, "数量")));
								dbgrid2.setColumnValue("je",
										MathUtil.add((Object) dbgrid2.getColumnValue(rows, "je"), (Object) cfmxbdao
												.getColumnValueAsString(row, "金额")));
							}
							// 按费用类别汇总金额到dbgrid3
							if ("0".equals(bxlx)) {
								if (!dbgrid3.local("fybm", nhfybm)) {
									dbgrid3.absolute(dbgrid3.insert(dbgrid3.getRowCount()));
									dbgrid3.setColumnValue("fybm", nhfybm);
									dbgrid3.setColumnValue("fylb", nhfylb);
									dbgrid3.setColumnValue("je", "0");
								}
							} else {
								if (!dbgrid3.local("fybm", ybfybm)) {
									dbgrid3.absolute(dbgrid3.insert(dbgrid3.getRowCount()));
									dbgrid3.setColumnValue("fybm", ybfybm);
									dbgrid3.setColumnValue("fylb", ybfylb);
									dbgrid3.setColumnValue("je", "0");
								}
							}
							// This adds to the current dbgrid3 row, so the row found or inserted
							// just above must be the current one. Every matched cfmxbdao row adds
							// its amount here, including rows merged into an existing dbgrid2 row.
							String je = MathUtil.add(dbgrid3.getColumnValueAsString("je"), cfmxbdao
									.getColumnValueAsString(row, "金额"));
							dbgrid3.setColumnValue("je", je);
						}
					} else {
						// If no cfmxbdao row matches but the detail is marked as charged, the
						// prescription number is recorded in cwcfmaps and the row is skipped.
						if ("1".equals(sfsf)) {
							if (!maps.containsKey(cfh)) {
								maps.put(cfh, cfh);
							}
							continue;
						}

						// cfmxbdao holds rows for this prescription and code, yet none matched by
						// 关联ID. If any of them has a blank 关联ID, or one not found among this
						// prescription's RKEY values, the row is reported and skipped.
						indexs = cfmxbdao.finds(new String[] { "处方号", "编码" }, new Object[] { cfh, bm });
						if (indexs != null && indexs.length > 0) {
							boolean isError = false;
							for (int k = 0; k < indexs.length; k++) {
								int rowid = indexs[k];
								String glid = cfmxbdao.getColumnValueAsString(rowid, "关联ID");
								if (glid.trim().length() == 0) {
									isError = true;
									break;
								}
								int[] rows = mxdao.finds("RKEY", glid);
								if (rows == null || rows.length == 0) {
									isError = true;
								}
							}
							if (isError) {
								flag = "1";
								msg = "处方号：" + cfh + "编码：" + bm + "关联ID：" + rkey + "收费标志未打，且关联ID未赋值，数据异常，请点击数据修复。 ";
								if (!maps.containsKey(cfh)) {
									maps.put(cfh, cfh);
								}
								continue;
							}
						}

						// Drug rows (lxbz "0") expire after mzypyxts whole days. Other rows expire
						// after mzfzyxts days, but only when they have a 检查科室. The age is rounded
						// down to whole days: a rq 2.5 days old gives ts 2, which is kept when the
						// limit is 3 and skipped when it is 2. Expired rows are dropped silently
						// and are not added to cwcfmaps.
						if ("0".equals(lxbz)) {
							if (mzypyxts > 0) {
								int ts = (int) ((curtime - mxdao.getColumnValueAsLong(i, "rq")) / (1000 * 60 * 60 * 24));
								if (ts >= mzypyxts) {
									continue;
								}
							}
						} else {
							String jcks = mxdao.getColumnValueAsString(i, "检查科室");
							if (jcks != null && jcks.trim().length() > 0 && mzfzyxts > 0) {
								int ts = (int) ((curtime - mxdao.getColumnValueAsLong(i, "rq")) / (1000 * 60 * 60 * 24));
								if (ts >= mzfzyxts) {
									continue;
								}
							}
						}

						System.out.print("------处方号：" + cfh + "编码：" + bm + "关联ID：" + rkey + "是否收费：" + sfsf + "在门诊处方明细表中存在0");
						// Even rows that pass the age check are not added a second time for the
						// same cfh/bm/rkey.
						if (dbgrid2.find(new String[] { "cfh", "bm", "rkey" }, new String[] { cfh, bm, rkey }) >= 0) {
							continue;
						}
						dbgrid2.absolute(dbgrid2.insert(dbgrid2.getRowCount()));
						nhbm = mxdao.getColumnValueAsString(i, "农合编码");
						ybbm = mxdao.getColumnValueAsString(i, "医保编码");
						dbgrid2.setColumnValue("iszx", iszx);
						dbgrid2.setColumnValue("nhbm", nhbm);
						dbgrid2.setColumnValue("nhmc", mxdao.getColumnValueAsString(i, "农合名称"));
						dbgrid2.setColumnValue("ybbm", ybbm);
						dbgrid2.setColumnValue("ybmc", mxdao.getColumnValueAsString(i, "医保名称"));
						dbgrid2.setColumnValue("mc", mxdao.getColumnValueAsString(i, "mc"));
						dbgrid2.setColumnValue("cfh", mxdao.getColumnValueAsString(i, "处方号"));
						dbgrid2.setColumnValue("lb", mxdao.getColumnValueAsString(i, "lb"));
						dbgrid2.setColumnValue("fybz", "0");
						// 费用编码
						fybm = mxdao.getColumnValueAsString(i, "fybm");
						fylb = mxdao.getColumnValueAsString(i, "fymc");
						if (!jsms.equals("1") && (fylb == null || "".equals(fylb))) {
							fybm = "0";
							fylb = "空";
						}
						dbgrid2.setColumnValue("fylb", fylb);
						dbgrid2.setColumnValue("dw", mxdao.getColumnValueAsString(i, "计价单位"));
						dbgrid2.setColumnValue("ybdw", mxdao.getColumnValueAsString(i, "ybjjdw"));
						dbgrid2.setColumnValue("gg", mxdao.getColumnValueAsString(i, "gg"));
						// Quantity and amount are scaled by the ts column. For example, sl 2 with
						// ts 3 gives 6, and je 10 with ts 3 gives 30. dbgrid3 adds the same scaled
						// amount at the end of this branch.
						dbgrid2.setColumnValue("sl", MathUtil.multiply(mxdao.getColumnValueAsString(i, "sl"), mxdao
								.getColumnValueAsString(i, "ts")));
						dbgrid2.setColumnValue("dj", mxdao.getColumnValueAsString(i, "dj"));
						dbgrid2.setColumnValue("je", MathUtil.multiply(mxdao.getColumnValueAsString(i, "je"), mxdao
								.getColumnValueAsString(i, "ts")));
						String ys = mxdao.getColumnValueAsString(i, "ys");
						if ("1".equals(getuseridcard.getDicValueAsString(ys, "IS_MEDIASTINUS"))) {
							ys = getuseridcard.getDicValueAsString(ys, "SUPERVISOR");
						}
						dbgrid2.setColumnValue("ys", ys);
						String yscardid = getuseridcard.getDicValueAsString(ys, "IDENTITY_ID");
						if ((yscardid == null || "".equals(yscardid)) && jsms.equals("0")) {
							DxNormalDataManager allsysuser = (DxNormalDataManager) paramap.get("allsysuser");
							flag = "1";
							msg = "处方号：" + cfh + "编码：" + bm + "处方医生：" + allsysuser.getDicValue(ys) + "未认证身份证,请先去完善个人信息。 ";
						}
						dbgrid2.setColumnValue("yscardid", yscardid);
						dbgrid2.setColumnValue("ypyl", ypyl);
						dbgrid2.setColumnValue("sypl", sypl);
						dbgrid2.setColumnValue("yyts", yyts);
						dbgrid2.setColumnValue("rq", Long.valueOf(mxdao.getColumnValueAsLong(i, "rq")));
						dbgrid2.setColumnValue("bm", mxdao.getColumnValueAsString(i, "bm"));
						dbgrid2.setColumnValue("kcls", "");
						dbgrid2.setColumnValue("fybm", fybm);
						dbgrid2.setColumnValue("ylfylb", mxdao.getColumnValueAsString(i, "费用类别"));
						dbgrid2.setColumnValue("choscode", mxdao.getColumnValueAsString(i, "choscode"));
						dbgrid2.setColumnValue("rkey", rkey);
						dbgrid2.setColumnValue("lx", lx);
						dbgrid2.setColumnValue("fyzt", fyzt);
						// 新农合的费用类别转换成对应的代码
						if (jsms.equals("1")) {
							nhfybm = mxdao.getColumnValueAsString(i, "fybm");
							nhfylb = mxdao.getColumnValueAsString(i, "fymc");
						} else if (jsms.equals("2")) {
							nhfylb = dicfylb.getDicValue(mxdao.getColumnValueAsString(i, "费用类别"));
							ybfylb = dicfylb.getDicValue(mxdao.getColumnValueAsString(i, "费用类别"));
							nhfybm = mxdao.getColumnValueAsString(i, "费用类别");
							ybfybm = mxdao.getColumnValueAsString(i, "费用类别");

						} else {
							nhfylb = getfylb(ybbm, fylb, mxdao.getColumnValueAsString(i, "lb"), yblx, bxlx).trim();
							if ("其它费".equals(nhfylb)) {
								nhfybm = nhfylbdao.getDicValue("其他费");
							} else {
								nhfybm = nhfylbdao.getDicValue(nhfylb);
							}
							ybfylb = getfylb(ybbm, fylb, mxdao.getColumnValueAsString(i, "lb"), yblx, bxlx).trim();
							if ("其它费".equals(ybfylb)) {
								ybfybm = nhfylbdao.getDicValue("其他费");
							} else {
								ybfybm = nhfylbdao.getDicValue(ybfylb);
							}
						}
						dbgrid2.setColumnValue("nhfybm", nhfybm);
						dbgrid2.setColumnValue("nhfylb", nhfylb);
						dbgrid2.setColumnValue("ybfybm", ybfybm);
						dbgrid2.setColumnValue("ybfylb", ybfylb);
						dbgrid2.setColumnValue("zfbl", mxdao.getColumnValueAsString(i, "MZZFBL"));
						dbgrid2.setColumnValue("jx", mxdao.getColumnValueAsString(i, "剂型"));
						dbgrid2.setColumnValue("sfjbyp", mxdao.getColumnValueAsString(i, "是否基本药品"));
						dbgrid2.setColumnValue("ypfl", mxdao.getColumnValueAsString(i, "药品分类"));
						dbgrid2.setColumnValue("xmlb", mxdao.getColumnValueAsString(i, "XMLB"));
						dbgrid2.setColumnValue("isyb", mxdao.getColumnValueAsString(i, "是否医保"));
						if ("0".equals(bxlx)) {
							if (!dbgrid3.local("fybm", nhfybm)) {
								dbgrid3.absolute(dbgrid3.insert(dbgrid3.getRowCount()));
								dbgrid3.setColumnValue("fybm", nhfybm);
								dbgrid3.setColumnValue("fylb", nhfylb);
								dbgrid3.setColumnValue("je", "0");
							}
						} else {
							if (!dbgrid3.local("fybm", ybfybm)) {
								dbgrid3.absolute(dbgrid3.insert(dbgrid3.getRowCount()));
								dbgrid3.setColumnValue("fybm", ybfybm);
								dbgrid3.setColumnValue("fylb", ybfylb);
								dbgrid3.setColumnValue("je", "0");
							}
						}
						String je = MathUtil.add(dbgrid3.getColumnValueAsString("je"), MathUtil.multiply(mxdao
								.getColumnValueAsString(i, "je"), mxdao.getColumnValueAsString(i, "ts")));
						dbgrid3.setColumnValue("je", je);
					}
					if ("0".equals(bxlx)) {
						dbgrid2.setColumnValue("colr", "0");
					} else {
						dbgrid2.setColumnValue("colr", "0");
					}
				}
			}
		}
		// The results are also stored in paramap. errflag is "1" if any error happened, and
		// errtext holds the last error's message, or "成功" when there was none. The returned array
		// follows the order dbgrid2, cwcfmaps, dbgrid3, flag, msg.
		paramap.put("dbgrid2", dbgrid2);
		paramap.put("cwcfmaps", maps);
		paramap.put("dbgrid3", dbgrid3);// 封装费用类型和费用编码
		paramap.put("errflag", flag);
		paramap.put("errtext", msg);
		return new Object[] { dbgrid2, maps, dbgrid3, flag, msg };
	}

}
