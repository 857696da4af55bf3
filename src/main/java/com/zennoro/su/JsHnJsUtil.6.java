package com.zennoro.su;

import com.zennoro.su.hnjavatoxml.HnXmlToJavaUtil;
import com.wat.core.config.DaoCreator;
import com.wat.core.dal.DxNormalDataManager;
import com.wat.core.util.MathUtil;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

public class JsHnJsUtil {

		/**
		 * 上传门诊收费明细
		 */
		private static HashMap<String, Object> mzghSuccess(String bxlx,
				String cardno, String mzlsh0, String jb, String jblx,
				HashMap<String, Object> paramap) {
			String p_chkupd = "0";
			String p_type = "1";
			// A missing "jsms" becomes the text "null", which matches neither "1" nor "2". Such
			// calls take the final else branch on upload.
			String jsms = paramap.get("jsms") + "";
			HashMap<String, Object> maps = new HashMap<String, Object>();
			DxNormalDataManager dbgrid2 = (DxNormalDataManager) paramap
					.get("dbgrid2");
			// The disease code is kept only for bxlx "0" or disease type "T". Any other
			// combination sends it empty.
			if ((!bxlx.equals("0")) && (!"T".equals(jblx))) {
				jb = "";
			}
			DxNormalDataManager xmdwdao = (DxNormalDataManager) paramap
					.get("xmdwdao");
			DxNormalDataManager allsysuser = (DxNormalDataManager) paramap
					.get("allsysuser");
			DxNormalDataManager getuseridcard = (DxNormalDataManager) paramap
					.get("getuseridcard");
			DxNormalDataManager hldwzddao = (DxNormalDataManager) paramap
					.get("hldwzddao");
			DxNormalDataManager yypcdao = (DxNormalDataManager) paramap
					.get("yypcdao");
			ArrayList lstmp = new ArrayList();
			String hasybzlf = "0";// 是否有诊疗费
			for (int i = 0; i < dbgrid2.getRowCount(); i++) {
				String curcfh = dbgrid2.getColumnValueAsString(i, "cfh");
				String nhxmbm = dbgrid2.getColumnValueAsString(i, "nhbm");
				String nhxmmc = dbgrid2.getColumnValueAsString(i, "nhmc");
				String nhfylb = dbgrid2.getColumnValueAsString(i, "nhfylb");
				String nhfybm = dbgrid2.getColumnValueAsString(i, "nhfybm");// 农合费用编码
				// For bxlx "1", the insurance code, name and fee columns replace the
				// cooperative-medical ones.
				if (bxlx.equals("1")) {
					nhxmbm = dbgrid2.getColumnValueAsString(i, "ybbm");
					nhxmmc = dbgrid2.getColumnValueAsString(i, "ybmc");
					nhfylb = dbgrid2.getColumnValueAsString(i, "ybfylb");
					nhfybm = dbgrid2.getColumnValueAsString(i, "ybfybm");
				}
				nhxmbm = nhxmbm.trim();
				// This check runs on the code before whitespace stripping and before the "jsms" 1
				// placeholder. The flag is later copied into the pre-settlement response.
				if (nhxmbm.equals("603350000000")) {
					hasybzlf = "1";
				}
				String bm = dbgrid2.getColumnValueAsString(i, "bm");
				String gg = dbgrid2.getColumnValueAsString(i, "gg");
				String dw = dbgrid2.getColumnValueAsString(i, "ybdw");
				// With jsms "2", the local unit dictionary always wins over the row's "ybdw". The
				// second dictionary is tried only when both give nothing.
				if (dw == null || "".equals(dw) || jsms.equals("2")) {
					dw = xmdwdao.getDicValue(dbgrid2.getColumnValueAsString(i,
							"dw"));
				}
				if (dw == null || "".equals(dw)) {
					dw = hldwzddao.getDicValue(dbgrid2.getColumnValueAsString(
							i, "dw"));
				}
				String sl = dbgrid2.getColumnValueAsString(i, "sl");
				String jg = dbgrid2.getColumnValueAsString(i, "dj");
				String zje = dbgrid2.getColumnValueAsString(i, "je");
				String ys = allsysuser.getDicValue(dbgrid2.getColumnValueAsString(
						i, "ys"));
				String yszjhm = getuseridcard.getDicValueAsString(
						dbgrid2.getColumnValueAsString(i, "ys"), "IDENTITY_ID");
				String ypyl = dbgrid2.getColumnValueAsString(i, "ypyl");
				String yyts = dbgrid2.getColumnValueAsString(i, "yyts");
				String sypl = yypcdao.getDicValueAsString(
						dbgrid2.getColumnValueAsString(i, "sypl"), "YBCODE");// 根据大夫的频次代码，取成医保频次编码
				String zfbl = dbgrid2.getColumnValueAsString(i, "zfbl");
				String jx = dbgrid2.getColumnValueAsString(i, "jx");
				String lx = dbgrid2.getColumnValueAsString(i, "lx");
				String isjy = dbgrid2.getColumnValueAsString(i, "sfjbyp");
				String mc = dbgrid2.getColumnValueAsString(i, "mc");
				String ypfl = dbgrid2.getColumnValueAsString(i, "ypfl");
				String xmlb = dbgrid2.getColumnValueAsString(i, "xmlb");
				String isyb = dbgrid2.getColumnValueAsString(i, "isyb");
				String fybz = dbgrid2.getColumnValueAsString(i, "fybz");// 费用标志
				ys = getYsName(ys);
				Calendar calendar = Calendar.getInstance();
				calendar.setTimeInMillis(dbgrid2.getColumnValueAsLong(i, "rq"));
				int year = calendar.get(Calendar.YEAR);
				// Calendar months start at 0, hence +1. Month 3 and day 5 become "03" and "05",
				// giving yyyyMMdd in cssj.
				int month = calendar.get(Calendar.MONTH) + 1;
				int day = calendar.get(Calendar.DATE);
				String smonth = Integer.toString(month);
				if (smonth.length() == 1) {
					smonth = new StringBuilder().append("0").append(smonth).toString();
				}
				String sday = Integer.toString(day);
				if (sday.length() == 1) {
					sday = new StringBuilder().append("0").append(sday).toString();
				}
				String cssj = year + smonth + sday;
				if (gg.length() <= 0) {
					gg = "次";
				}
				String kcls = dbgrid2.getColumnValueAsString(i, "kcls");
				if (kcls == null || kcls.length() == 0) {
					kcls = "0";
				}
				// The slot order is a fixed layout read by index later: 7 is quantity, 8 amount,
				// 11 local code, 25 fee code, 26 item class. Keep it in step with hnYbCfmxSc and
				// the merge below.
				String[] lsupdstr = new String[28];
				if (nhxmbm != null) {
					// This pattern removes every whitespace character, including spaces inside
					// names and specs, not just the ends.
					nhxmbm = nhxmbm.trim().replaceAll("\\s*|\t|\r|\n", "");
				}
				if (nhfylb != null) {
					nhfylb = nhfylb.trim().replaceAll("\\s*|\t|\r|\n", "");
				}
				if (nhxmmc != null) {
					nhxmmc = nhxmmc.trim().replaceAll("\\s*|\t|\r|\n", "");
				}
				if (gg != null) {
					gg = gg.replaceAll("\\s*|\t|\r|\n", "");
				}
				if (dw != null) {
					dw = dw.replaceAll("\\s*|\t|\r|\n", "");
				}
				if (ypyl == null || "".equals(ypyl)) {
					ypyl = "1";
				}
				if (yyts == null || "".equals(yyts)) {
					yyts = "1";
				}
				if (sypl == null || "".equals(sypl)) {
					sypl = "9999";
				}
				String sfyb = getsfyb(nhxmbm);// 获取自理自费标志
				// sfyb was already derived from the empty code before this placeholder is set.
				if ("1".equals(jsms) && (nhxmbm == null || "".equals(nhxmbm))) {
					nhxmbm = "wdz999999";
				}
				lsupdstr[0] = nhxmbm;
				lsupdstr[1] = sfyb;
				lsupdstr[2] = nhfylb;
				lsupdstr[3] = nhxmmc;
				lsupdstr[4] = gg;
				lsupdstr[5] = dw;
				lsupdstr[6] = jg;
				lsupdstr[7] = sl;
				lsupdstr[8] = zje;
				lsupdstr[9] = ys;
				lsupdstr[10] = cssj;
				lsupdstr[11] = bm;
				lsupdstr[12] = kcls;
				lsupdstr[13] = yszjhm;
				lsupdstr[14] = ypyl;
				lsupdstr[15] = yyts;
				lsupdstr[16] = sypl;
				lsupdstr[17] = curcfh;
				lsupdstr[18] = zfbl;
				lsupdstr[19] = jx;
				lsupdstr[20] = lx;
				lsupdstr[21] = isjy;
				lsupdstr[22] = mc;
				lsupdstr[23] = ypfl;
				lsupdstr[24] = fybz;
				lsupdstr[25] = nhfybm;
				lsupdstr[26] = xmlb;
				lsupdstr[27] = isyb;
				lstmp.add(lsupdstr);
				String temp = new StringBuilder().append(nhxmbm).append("|").append(sfyb).append("|")
						.append(nhfylb).append("|").append(nhxmmc).append("|")
						.append(gg).append("|").append(dw).append("|")
						.append(jg).append("|").append(sl).append("|")
						.append(zje).append("|").append(ys).append("|")
						.append(cssj).append("|").append(bm).append("|")
						.append(yszjhm).append("|").append(ypyl).append("|")
						.append(yyts).append("|").append(sypl).append("|")
						.toString();
				System.out.println(new StringBuilder().append("明细列表").append(temp).toString());
			}
			paramap.put("hasybzlf", hasybzlf);
			ArrayList lsupd = new ArrayList();
			boolean exist = false;
			int i = 0;
			// Merging runs after all rows are built so duplicates from any position collapse. A
			// new key appends the row's own array.
			while (i < lstmp.size()) {
				String[] lsupdstr = (String[]) lstmp.get(i);
				exist = false;
				for (int j = 0; j < lsupd.size(); j++) {
					String[] test = (String[]) lsupd.get(j);
					// Rows are merged when both code (index 11) and unit price (index 6) match as
					// strings, so "1.0" and "1.00" stay separate. Quantity and amount are summed
					// into the first row's array, e.g. sl "2"+"3" gives "5". Its other fields,
					// such as the prescription number, are kept.
					if ((test[11].equals(lsupdstr[11]))
							&& (test[6].equals(lsupdstr[6]))) {
						test[7] = MathUtil.add(test[7], lsupdstr[7]);
						test[8] = MathUtil.add(test[8], lsupdstr[8]);
						lsupd.set(j, test);
						System.out.println(new StringBuilder().append("合并，编号：").append(test[11]).append("|").append(test[6])
								.append("|").append(lsupdstr[6]).toString());
						exist = true;
					}
				}
				if (!exist) {
					lsupd.add(lsupdstr);
				}
				i++;
			}
			// The merged list is published before zero-quantity rows are counted, so it still
			// holds them.
			paramap.put("dycfmx", lsupd);
			// 数量为0的明细不计入上传明细数
			int mxs = lsupd.size();
			for (int i1 = 0; i1 < lsupd.size(); i1++) {
				String[] lsupdstr = (String[]) lsupd.get(i1);
				if (lsupdstr[7].equals("0")) {
					mxs--;
				}
			}
			System.out.println(new StringBuilder().append("上传明细数").append(mxs)
					.toString());
			// With no countable details, no service is called and errcode "1" is returned.
			if (mxs > 0) {
				String p_param = "";
				if ("1".equals(jsms)) {
					// 江苏
					maps = jsNhCfmxSc(cardno, mzlsh0, lsupd, paramap);
				} else if ("2".equals(jsms)) {
					// 河南
					if (bxlx.equals("0")) {
						// 新农合
						maps = hnNhCfmxSc(lsupd, paramap, cardno);
					} else {
						// 河南医保门诊收方
						maps = hnYbCfmxSc(lsupd, paramap, cardno);
					}
				} else {
					// 辽阳
					maps = lyYbCfmxSc(cardno, mzlsh0, jb, jblx, mxs, lsupd);
				}

				return maps;
			} else {
				maps.put("errcode", "1");
				maps.put("errmsg", "门诊收费上传失败，没有明细。");
				return maps;
			}

		}

		/**
		 * 河南医保上传处方明细
		 */
		private static HashMap<String, Object> hnYbCfmxSc(ArrayList lsupd,
				HashMap<String, Object> paramap, String cardno) {
			HashMap<String, Object> maps = new HashMap<String, Object>();
			// 自费不用上传
			if (!"门诊自费".equals(cardno)) {
				DxNormalDataManager ybjsfindmzhdao = DaoCreator
						.getNormalDao("ybjsfindmzhdao");
				// The trailing "%" makes the visit number a prefix match.
				ybjsfindmzhdao.reload(new Object[] {paramap.get("choscode") + "",paramap.get("kls"),paramap.get("kbm"),paramap.get("mzh")+"%"});
				String jzdjid = ybjsfindmzhdao.getColumnValueAsString("挂号流水"); // 就诊登记ID
				String jzlsh = ybjsfindmzhdao.getColumnValueAsString("门诊流水"); // 就诊流水号
				String sfxmzl  = "";
				String sflb    = "";
				String cfh     = "";
				String cfrq    = "";
				String yysfxmnm= "";
				String sfxmzxbm= "";
				String yysxmxmc= "";
				String dj      = "";
				String sl      = "";
				String jx      = "";
				String gg      = "";
				String yl      = "";
				String sypc    = "";
				String ysxm    = "";
				String cfys    = "";
				String yf      = "";
				String dw      = "";
				String ksmc    = "";
				String zxts    = "";
				String cydffbz = "";
				String jbr     = paramap.get("username") + "";
				String ypjldw  = "";
				String ksbm    = "";
				String sxh     = "";
				String je      = "";
				String jezfbz  = "";
				String zxsydw  = "";
				String sfhy    = "";
				String sfplq   = "";
				String rc = "";
				DxNormalDataManager dicfylb = (DxNormalDataManager) paramap.get("dicfylb");// 医保费用类别字典
				dicfylb.setNormalParameters(new Object[] { paramap.get("choscode")
						+ "" });
				// Fee-category lookups below go through this dictionary, reloaded per hospital
				// code.
				dicfylb.reloadByDictionary("农合编码", "ID");
				for (int i = 0; i < lsupd.size(); i++) {
					String[] lsupdstr = (String[]) lsupd.get(i);
					// This matches the counting rule in mzghSuccess: exactly "0" is skipped.
					if (!lsupdstr[7].equals("0")) {// 数量为0的明细不上传
						String xmlb= lsupdstr[26];
			            if(xmlb!=null&&!"".equals(xmlb)){
			              // Two-digit classes "01" to "03" are shortened. Other non-empty values
			              // pass unchanged, and an empty class defaults to "1".
			              if(xmlb.equals("01")){
			                xmlb="1";
			              }else if(xmlb.equals("02")){
			                xmlb="2";
			              }else if(xmlb.equals("03")){
			                xmlb="3";
			              }
			            }else{
			             xmlb="1";
			            }
						sfxmzl  = xmlb;
						sflb    = dicfylb.getDicValue(lsupdstr[25]); //按费用编码取字典值
						cfh     = lsupdstr[17];
						cfrq    = "";
						yysfxmnm= lsupdstr[11];
						sfxmzxbm= lsupdstr[0];
						yysxmxmc= lsupdstr[22];
						dj      = lsupdstr[6];
						sl      = lsupdstr[7];
						jx      = lsupdstr[19];
						gg      = lsupdstr[4];
						yl      = lsupdstr[14];
						sypc    = lsupdstr[16];
						ysxm    = lsupdstr[9];
						cfys    = "";
						yf      = "";
						dw      = lsupdstr[5];
						ksmc    = "";
						zxts    = lsupdstr[15];
						cydffbz = "";
						ypjldw  = "";//药品计量单位
						ksbm    = "";
						je      = lsupdstr[8]; 
						jezfbz  = "";
						zxsydw  = lsupdstr[5];//最小使用单位
						sfhy    = "";
						sfplq   = "";
						// Each detail is one record of pipe-separated fields closed by "$", and
						// records are concatenated. The field order is positional for the 2310
						// request.
						rc = rc + new StringBuilder().append(jzdjid).append("|").append(jzlsh)
								.append("|").append(sfxmzl).append("|").append(sflb)
								.append("|").append(cfh).append("|").append(cfrq)
								.append("|").append(yysfxmnm).append("|")
								.append(sfxmzxbm).append("|").append(yysxmxmc).append("|")
								.append(dj).append("|").append(sl).append("|")
								.append(jx).append("|").append(gg).append("|")
								.append(yl).append("|").append(sypc).append("|")
								.append(ysxm).append("|").append(cfys).append("|")
								.append(yf).append("|").append(dw).append("|")
								.append(ksmc).append("|").append(zxts).append("|")
								.append(cydffbz).append("|").append(jbr).append("|")
								.append(ypjldw).append("|").append(ksbm).append("|")
								.append(sxh).append("|").append(je).append("|")
								.append(jezfbz).append("|").append(zxsydw).append("|")
								.append(sfhy).append("|").append(sfplq).append("$")
								.toString();
					}
				}
				String resXML = "";
				resXML = hnYbString("2310", rc, "YB2310", paramap);				
				if (resXML != null && !"".equals(resXML)) {
					Object[] ob = HnXmlToJavaUtil.xmlTo1400(resXML);
					String state = ob[0] + "";
					// On success the map is replaced by the pre-settlement result, so the two
					// entries below never reach the caller.
					if ("0".equals(state)) {
						// 门诊处方明细上传成功
						maps.put("errcode","0");
						maps.put("errmsg","门诊处方明细上传成功");
						//直接调用门诊费用预结算
						maps = hnYbFyjs("yjs", paramap);							
					} else {
						maps.put("errcode", "1");
						maps.put("errmsg", ob[1] + "");
						System.out.println(ob[1] + "");
						return maps;
					}
				} else {
					maps.put("errcode", "1");
					maps.put("errmsg", "服务连接出错");
				}
			}
			return maps;
		}

		/**
		 * 河南医保费用结算
		 */
		private static HashMap<String, Object> hnYbFyjs(String type, HashMap<String, Object> paramap) {
			HashMap<String, Object> maps = new HashMap<String, Object>();
			DxNormalDataManager ybjsfindmzhdao = DaoCreator.getNormalDao("ybjsfindmzhdao");
			ybjsfindmzhdao.reload(new Object[] {paramap.get("choscode")+"",paramap.get("kls")+"",paramap.get("kbm")+"",paramap.get("mzh")+"%"});
			// Settlement needs a registration matched by hospital, card and visit-number prefix.
			// Without one, it stops before any request.
			if(ybjsfindmzhdao.getRowCount()<=0){
				maps.put("errcode", "1");
				maps.put("errmsg", "当前未有可以门诊结算的登记号,请检查!");
				return maps;
			}
			String jzdjid = ybjsfindmzhdao.getColumnValueAsString("挂号流水"); // 就诊登记ID
			String jzlsh = ybjsfindmzhdao.getColumnValueAsString("门诊流水"); // 就诊流水号
			String djh    = ybjsfindmzhdao.getColumnValueAsString("门诊流水");//登记号
			String yllb     = paramap.get("yllb")+""; //医疗类别
			// The settlement time is the current clock in yyyyMMddHHmmss. Unlike the upload
			// records, this request has no "$" terminator.
			String jsrq     = Utils.format(System.currentTimeMillis(), "yyyyMMddHHmmss");
			String cyrq     = "";//出院日期
			String cyyy     = "";//出院原因
			String cyjbbm1  = "";//出院疾病编码1
			String cyjbmc1  = "";//出院疾病名称1
			String cyjbbm2  = "";//出院疾病编码2
			String cyjbmc2  = "";//出院疾病名称2
			String cyfjbmc1 = "";//出院附加疾病名称1
			String cyfjbmc2 = "";//出院附加疾病名称2
			String cyfjbmc3 = "";//出院附加疾病名称3
			String cyfjbmc4 = "";//出院附加疾病名称4
			String zjsybz   = "1";
			String ztjsbz   = "";//中途结算标志
			String jbr      = paramap.get("username")+""; //经办人			
			String djsfyze  = "";//当前结算费用总额			
			String by1      = "";//备用1			
			String by2      = "";//备用2			
			String kfsbs    = "XINDAYOU";//开发商标识
			String cyfjbmc5 = "";//出院附加疾病5			
			String cyfjbmc6 = "";//出院附加疾病6			
			String syrq     = "";
			String syfylb   = "";
			String syzh     = "";
			String csz      = "";
			// Field positions are fixed by the 2410/2420 request. Empty fields must still keep
			// their separators.
			String rc = new StringBuilder().append(jzdjid).append("|").append(jzlsh)
			.append("|").append(djh).append("|").append(yllb)
			.append("|").append(jsrq).append("|").append(cyrq)
			.append("|").append(cyyy).append("|").append(cyjbbm1)
			.append("|").append(cyjbmc1).append("|").append(cyjbbm2)
			.append("|").append(cyjbmc2).append("|").append(cyfjbmc1)
			.append("|").append(cyfjbmc2).append("|").append(cyfjbmc3)
			.append("|").append(cyfjbmc4).append("|").append(zjsybz)
			.append("|").append(ztjsbz).append("|").append(jbr)
			.append("|").append(djsfyze).append("|").append(by1)
			.append("|").append(by2).append("|").append(kfsbs)
			.append("|").append(cyfjbmc5).append("|").append(cyfjbmc6)
			.append("|").append(syrq).append("|").append(syfylb)
			.append("|").append(syzh).append("|").append(csz).toString();
			String resXML = "";
			// Only "yjs" selects pre-settlement. Any other type performs the real settlement.
			if (type.equals("yjs")) {// 预结算
				resXML = hnYbString("2420", rc, "YB2420", paramap);
			} else {// 真实结算
				resXML = hnYbString("2410", rc, "YB2410", paramap);
			}
			if (resXML != null && !"".equals(resXML)) {
				Object[] ob = HnXmlToJavaUtil.xmlTo1400(resXML);
				String state = ob[0] + "";
				if ("0".equals(state)) {
					String[] strarr = (String[]) ob[1];
					if (type.equals("yjs")) {
						maps.put("resstrn", strarr);
						maps.put("errcode", "0");
						maps.put("errmsg", "成功");
						// It is stored in paramap first so the response copy below picks it up.
						// Later charging also reads it from paramap.
						paramap.put("resstrn", strarr);//预结算回传数据放入paramap，供后续收费使用
						
						HashMap<String, Object> yjsrespmap = new HashMap<String, Object>();
						yjsrespmap.put("jb", paramap.get("jb"));
						yjsrespmap.put("jbmc", paramap.get("jbmc"));
						yjsrespmap.put("kdsj", paramap.get("开单时间"));
						yjsrespmap.put("jblx", paramap.get("jblx"));
						yjsrespmap.put("iszhcx", paramap.get("iszhcx"));
						yjsrespmap.put("hasybzlf", paramap.get("hasybzlf"));
						yjsrespmap.put("hnybssxtbs", paramap.get("hnybssxtbs"));
						yjsrespmap.put("hnybgrbh", paramap.get("hnybgrbh"));
						yjsrespmap.put("hnybssxtbs", paramap.get("hnybssxtbs"));
						yjsrespmap.put("resstrn", paramap.get("resstrn"));
						yjsrespmap.put("hnybjzdjid", paramap.get("hnybjzdjid"));
						yjsrespmap.put("hnybfyjsid", paramap.get("hnybfyjsid"));
						yjsrespmap.put("hnybyldylb", paramap.get("hnybyldylb"));
						maps.put("paramap", yjsrespmap);
					} else {
						//把医保结算要用的参数放入paramap
						paramap.put("hnresop001", strarr);
						
						// The first element of the reply is taken as the settlement ID. A
						// successful reply must therefore return at least one field.
						String fyjsid = strarr[0];//费用结算ID		
						//结算成功后写入收费数据
						maps = mzsfSucess(fyjsid, paramap);							
					}
				} else {
					maps.put("errcode", "1");
					maps.put("errmsg", ob[1] + "");
				}
			} else {
				maps.put("errcode", "1");
				maps.put("errmsg", "服务连接出错!");
			}
			return maps;
		}
		
		/**
		 * Confirming a settlement runs the real 2410 path through hnYbFyjs.
		 */
		private static HashMap<String, Object> hnybqrjs(
				HashMap<String, Object> paramap) {
			HashMap<String, Object> maps = new HashMap<String, Object>();
			maps = hnYbFyjs("js",paramap);
			return maps;
		}

		/**
		 * 辽阳医保门诊收方
		 */
		private static HashMap<String, Object> lyYbCfmxSc(String cardno, String mzlsh0, String jb, String jblx, int mxs,
				ArrayList lsupd) {
			return null;
		}

}
