package com.zennoro.su;

import com.zennoro.su.hnjavatoxml.HisMzFymx;
import com.zennoro.su.hnjavatoxml.HnJavaToXmlUtil;
import com.zennoro.su.hnjavatoxml.HnJsUtil;
import com.zennoro.su.hnjavatoxml.HnXmlToJavaUtil;
import com.zennoro.su.hnjavatoxml.MzBcjs;
import com.zennoro.su.hnjavatoxml.QrMzbc;
import com.zennoro.su.jsjavatoxml.JavaToXmlUtil;
import com.zennoro.su.jsjavatoxml.ReturnUploadFyxx;
import com.wat.core.config.DaoCreator;
import com.wat.core.dal.DxNormalDataManager;
import com.wat.core.util.MathUtil;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.xml.bind.JAXBException;

public class JsHnJsUtil {

    /**
     * Sends OP001 for the rows in lsupd. For "门诊自费" nothing is sent and an empty map is returned.
     * On success, the first invoice row's number and RKEY are put into paramap as fphm and fpls,
     * and hnNhQrjs reads them from there.
     */
    private static HashMap<String, Object> hnNhCfmxSc(ArrayList lsupd, HashMap<String, Object> paramap, String cardno) {
        HashMap<String, Object> maps = new HashMap<String, Object>();
        if (!"门诊自费".equals(cardno)) {
            DxNormalDataManager allsysuser = (DxNormalDataManager) paramap.get("allsysuser");
            MzBcjs mzBcjs = new MzBcjs();//门诊补偿计算


            ArrayList<HisMzFymx> listitem = new ArrayList<HisMzFymx>();
            HisMzFymx mzmx = null;
            String mzh = paramap.get("mzh") + "";
            // Appending the current milliseconds gives each submission for the same visit number
            // its own op_code.
            mzBcjs.setOp_code(mzh + System.currentTimeMillis());//门诊编号+毫秒
            mzBcjs.setRegion_id(paramap.get("region_id") + "");
            mzBcjs.setPerson_id(paramap.get("person_id") + "");
            mzBcjs.setBaoxiao_type(paramap.get("baoxiao_type") + "");
            // mzh must begin with eight digits in year-month-day order. Characters 0-3, 4-5 and
            // 6-7 become YYYY-MM-DD. A shorter mzh throws StringIndexOutOfBoundsException.
            mzBcjs.setIn_date(mzh.substring(0, 4) + "-" + mzh.substring(4, 6) + "-" + mzh.substring(6, 8));


            DxNormalDataManager gethnjbdao = DaoCreator.getNormalDao("gethnjbdao");
            gethnjbdao.reload(new Object[]{paramap.get("choscode"), mzh});
            String icd1 = "";
            String icd2 = "";
            String icd3 = "";
            String icd4 = "";
            String icd5 = "";
            String yscode = "";
            String kscode = "";
            // Only the first five diagnosis rows are used. Doctor and department come from the
            // first row alone. With no rows, all of them stay "".
            if (gethnjbdao.getRowCount() > 0) {
                for (int i = 0; i < gethnjbdao.getRowCount(); i++) {
                    if (i == 0) {
                        icd1 = gethnjbdao.getColumnValueAsString("ICD10");
                        yscode = gethnjbdao.getColumnValueAsString("医生");
                        kscode = gethnjbdao.getColumnValueAsString("科室");
                    }
                    if (i == 1) {
                        icd2 = gethnjbdao.getColumnValueAsString("ICD10");
                    }
                    if (i == 2) {
                        icd3 = gethnjbdao.getColumnValueAsString("ICD10");
                    }
                    if (i == 3) {
                        icd4 = gethnjbdao.getColumnValueAsString("ICD10");
                    }
                    if (i == 4) {
                        icd5 = gethnjbdao.getColumnValueAsString("ICD10");
                    }

                }
            }
            mzBcjs.setIcd10_1(icd1);
            mzBcjs.setIcd10_2(icd2);
            mzBcjs.setIcd10_3(icd3);
            mzBcjs.setIcd10_4(icd4);
            mzBcjs.setIcd10_5(icd5);

            java.text.SimpleDateFormat sdf = new java.text.SimpleDateFormat("yyyy-MM-dd");
            String ryrq = sdf.format(new Date());
            mzBcjs.setCreate_date(ryrq);

            mzBcjs.setIfmz(paramap.get("sfmzyljz") + "");
            DxNormalDataManager keshitree = (DxNormalDataManager) paramap.get("keshitree");
            // Both dictionaries must be present in paramap, or getDicValue is called on null and
            // throws NullPointerException.
            mzBcjs.setDoctor_name(allsysuser.getDicValue(yscode));
            mzBcjs.setTelphone(paramap.get("lxdh") + "");
            mzBcjs.setDept_name(keshitree.getDicValue(kscode));


            mzBcjs.setName("");
            mzBcjs.setSex("");
            mzBcjs.setBirthday("");
            mzBcjs.setCode("");


            String zje = "0";
            // Each lsupd element is a String[] with at least 28 entries. Rows whose quantity in
            // column 7 is "0" are not sent and add nothing to the total.
            for (int i = 0; i < lsupd.size(); i++) {
                String[] lsupdstr = (String[]) lsupd.get(i);
                if (!lsupdstr[7].equals("0")) {

                    //处理费用类别
                    mzmx = new HisMzFymx();
                    mzmx.setCharge_code(lsupdstr[11]);//海南收费码
                    mzmx.setCharge_name(lsupdstr[22]);//海南收费名
                    String lx = lsupdstr[20];
                    if ("检".equals(lx) || "科".equals(lx)) {
                        mzmx.setCharge_type("3");//费用类型
                    } else {
                        String ypfl = lsupdstr[23];
                        if ("5".equals(ypfl) || "7".equals(ypfl) || "8".equals(ypfl) || "9".equals(ypfl)) {
                            mzmx.setCharge_type("2");//费用类型
                        } else {
                            mzmx.setCharge_type("1");
                        }
                    }

                    mzmx.setCharge_amount(lsupdstr[7]);  //数量

                    mzmx.setCharge_price(lsupdstr[6]);    //单价
                    mzmx.setTotal_cost(lsupdstr[8]);       //总金额

                    mzmx.setTotal_costa(lsupdstr[8]);

                    // A flag of "0" in column 27 sends total_costa as the literal text "Null"
                    // instead of the amount. A null or empty flag keeps the amount.
                    if (lsupdstr[27] != null && !"".equals(lsupdstr[27])) {
                        if ("0".equals(lsupdstr[27])) { //标化自费不计算
                            mzmx.setTotal_costa("Null");
                        }
                    }

                    mzmx.setCharge_unit(lsupdstr[5]);
                    mzmx.setCharge_spec(lsupdstr[4]);
                    mzmx.setInvoice_name(lsupdstr[2]);
                    mzmx.setTrade_name(lsupdstr[3]);
                    mzmx.setUse_method("");
                    mzmx.setUse_number("");
                    // request_money is the sum of column 8 over the sent rows, starting from "0".
                    zje = MathUtil.add(zje, lsupdstr[8]);
                    listitem.add(mzmx);

                }
            }


            mzBcjs.setRequest_money(zje);
            mzBcjs.setHisitem(listitem);
            String reqXml = HnJavaToXmlUtil.getMzBcjs(mzBcjs);
            // Missing keys become the text "null" through string concatenation.
            String resXml = HnJsUtil.invokRemoveWSDLByAxis(reqXml, paramap.get("brnl") + "", paramap.get("hnurl") + "", "OP001");
            if (resXml != null && !"".equals(resXml)) {
                Object[] object = HnXmlToJavaUtil.xmlToOP001(resXml);
                String state = "1";
                if ("1".equals(state)) {
                    String strn[] = (String[]) object[1];
                    // The first entry of object[1] is the temp_id that hnNhQrjs later sends in
                    // OP002.
                    paramap.put("temp_id", strn[0]);
                    paramap.put("hnresop001", strn);

                    DxNormalDataManager dao = DaoCreator.getNormalDao("kkfplistdao");
                    dao.reload(new Object[]{paramap.get("choscode") + "", paramap.get("useraccount") + ""});
                    System.out.println("发票号码数量" + dao.getRowCount());
                    String fphm = "";
                    String fpls = "";
                    // Without an invoice row for this operator the call fails, even though OP001
                    // already returned a temp_id.
                    if (dao.getRowCount() > 0) {
                        dao.first();
                        fphm = dao.getColumnValueAsString("发票号码");
                        fpls = dao.getColumnValueAsString("RKEY");
                        paramap.put("fphm", fphm);
                        paramap.put("fpls", fpls);
                        maps.put("errcode", "0");
                        maps.put("errmsg", "操作成功");
                        maps.put("fphm", fphm);
                        maps.put("fpls", fpls);
                        maps.put("temp_id", strn[0]);
                        maps.put("hnresop001", strn);
                        maps.put("paramap", paramap);

                        HashMap<String, Object> yjsrespmap = new HashMap<String, Object>();
                        yjsrespmap.put("jb", paramap.get("jb"));
                        yjsrespmap.put("jbmc", paramap.get("jbmc"));
                        yjsrespmap.put("kdsj", paramap.get("开单时间"));
                        yjsrespmap.put("jblx", paramap.get("jblx"));
                        yjsrespmap.put("iszhcx", paramap.get("iszhcx"));
                        yjsrespmap.put("person_id", paramap.get("person_id"));
                        yjsrespmap.put("hasybzlf", paramap.get("hasybzlf"));
                        yjsrespmap.put("temp_id", paramap.get("temp_id"));
                        yjsrespmap.put("hnresop001", paramap.get("hnresop001"));
                        yjsrespmap.put("fphm", fphm);
                        yjsrespmap.put("fpls", fpls);
                        // Replaces the full paramap stored above with this subset of keys.
                        maps.put("paramap", yjsrespmap);
                        return maps;
                    } else {
                        maps.put("errcode", "1");
                        maps.put("errmsg", "当前操作员无发票，请去申领");
                        return maps;
                    }
                } else {
                    //补偿计算失败
                    maps.put("errcode", "1");
                    maps.put("errmsg", object[1] + "");
                    return maps;
                }
            } else {
                maps.put("errcode", "1");
                maps.put("errmsg", "与服务链接出错!");
                return maps;
            }
        }
        return maps;
    }
    
	/***
     * 海南确认费用
     *
     */
    private static HashMap<String, Object> hnNhQrjs(HashMap<String, Object> paramap) {
        HashMap<String, Object> maps = new HashMap<String, Object>();
        String fphm = paramap.get("fphm") + "";
        String fpls = paramap.get("fpls") + "";
        paramap.put("tyfprkey", fpls);
        QrMzbc qrMzbc = new QrMzbc();
        qrMzbc.setTemp_id(paramap.get("temp_id") + "");
        qrMzbc.setTicket_code(fphm);
        String reqXml = HnJavaToXmlUtil.getQrMzbc(qrMzbc);
        String resXml = HnJsUtil.invokRemoveWSDLByAxis(reqXml, paramap.get("hnurl") + "", "OP002");
        if (resXml != null && !"".equals(resXml)) {
            Object[] object = HnXmlToJavaUtil.xmlToOP002(resXml);
            // "1" means success. Any other state returns object[1] as the message.
            String state = object[0] + "";
            if ("1".equals(state)) {
                String[] strns = (String[]) object[1];
                //弹出单据
                String dydz=strns[1];
                // An empty print address skips the browser. A failure to open it is printed and
                // does not stop recording the settlement.
                if(dydz!=null&&!"".equals(dydz)){
                	try {
						HnJsUtil.browse(dydz);
					} catch (Exception e) {
						e.printStackTrace();
					};
                }
                // baoxiao_id is stored in paramap before mzsfSucess builds the result.
                paramap.put("baoxiao_id", strns[0]);
                maps = mzsfSucess(strns[0], paramap);
                return maps;
            } else {
                //补偿计算失败
                maps.put("errcode", "1");
                maps.put("errmsg", object[1] + "");
                return maps;
            }
        } else {
            maps.put("errcode", "1");
            maps.put("errmsg", "与服务链接出错!");
            return maps;
        }
    }

    /**
     * Uploads the fee rows, then polls for the reply every second and blocks the caller until a
     * reply or a timeout arrives. For "门诊自费", a JAXBException or an interruption, the map comes
     * back without errcode.
     */
    private static HashMap<String, Object> jsNhCfmxSc(String cardno, String mzlsh0, ArrayList lsupd, HashMap<String, Object> paramap) {
        String errmsg = "";
        HashMap<String, Object> maps = new HashMap<String, Object>();
        if (!cardno.equals("门诊自费")) {
            try {
                ArrayList fylstmp = new ArrayList();
                ArrayList yplstmp = new ArrayList();
                Date date = new Date();
                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
                String time = format.format(date);
                String fylstmpstr[];
                String yplstmpstr[];
                String jiangsuzje = "0";
                String ysje = "0";

                DxNormalDataManager jxzddao = DaoCreator.getNormalDao("jxzddao");
                jxzddao.reloadByDictionary("DICDESC", "DICID");
                for (int i = 0; i < lsupd.size(); i++) {
                    String[] lsupdstr = (String[]) lsupd.get(i);
                    if (!lsupdstr[7].equals("0")) {

                        String lx = lsupdstr[20];
                        // Rows not of kind 检 or 科 go to the drug list, the rest to the fee list.
                        // Both arrays hold the same 17 fields in the same order.
                        if (!"检".equals(lx) && !"科".equals(lx)) {
                            yplstmpstr = new String[17];
                            yplstmpstr[0] = lsupdstr[0];
                            yplstmpstr[1] = lsupdstr[3];
                            yplstmpstr[2] = lsupdstr[4];
                            yplstmpstr[3] = lsupdstr[5];
                            yplstmpstr[4] = jxzddao.getDicValue(lsupdstr[19]);

                            yplstmpstr[5] = "1";

                            yplstmpstr[6] = lsupdstr[7];
                            yplstmpstr[7] = lsupdstr[6];
                            yplstmpstr[8] = "";
                            yplstmpstr[9] = "";
                            yplstmpstr[10] = time;
                            yplstmpstr[11] = lsupdstr[18];
                            yplstmpstr[12] = lsupdstr[8];
                            yplstmpstr[13] = lsupdstr[11];
                            yplstmpstr[14] = lsupdstr[17];
                            yplstmpstr[15] = lsupdstr[9];
                            yplstmpstr[16] = lsupdstr[2];

                            yplstmp.add(yplstmpstr);

                        } else {
                            fylstmpstr = new String[17];
                            fylstmpstr[0] = lsupdstr[0];
                            fylstmpstr[1] = lsupdstr[3];
                            fylstmpstr[2] = lsupdstr[4];
                            fylstmpstr[3] = lsupdstr[5];
                            fylstmpstr[4] = jxzddao.getDicValue(lsupdstr[19]);
                            fylstmpstr[5] = "1";

                            fylstmpstr[6] = lsupdstr[7];
                            fylstmpstr[7] = lsupdstr[6];
                            fylstmpstr[8] = "";
                            fylstmpstr[9] = "";
                            fylstmpstr[10] = time;
                            fylstmpstr[11] = lsupdstr[18];
                            fylstmpstr[12] = lsupdstr[8];
                            fylstmpstr[13] = lsupdstr[11];
                            fylstmpstr[14] = lsupdstr[17];
                            fylstmpstr[15] = lsupdstr[9];
                            fylstmpstr[16] = lsupdstr[2];

                            fylstmp.add(fylstmpstr);

                        }
                        jiangsuzje = MathUtil.add(jiangsuzje, lsupdstr[8]);

                        // ysje sums only rows whose column 24 is "0". jiangsuzje sums every row
                        // sent.
                        if (lsupdstr[24].equals("0")) {
                            ysje = MathUtil.add(ysje, lsupdstr[8]);
                        }

                    }
                }

                paramap.put("jiangsuzje", jiangsuzje);
                paramap.put("ysje", ysje);
                String p_param = JavaToXmlUtil.uploadFyxxXml1(fylstmp, yplstmp, mzlsh0, "1", paramap.get("username") + "", "1", paramap.get("ddyljgbh") + "");
                String license = paramap.get("license") + "";
                String unique = Utils.getThirdLogNo();
                String choscode = paramap.get("choscode") + "";


                System.out.println(p_param);
                String jswebaddress = paramap.get("address") + "";
                String res = Utils.jswebReq(choscode, license, unique, p_param);
                System.out.println(res);

                // Only the exact reply "ok" starts polling. Any other reply reports a send
                // failure.
                if (res.equals("ok")) {

                    ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor(); // 创建定时任务线程池
                    CountDownLatch countDownLatch = new CountDownLatch(1);
                    // 每秒轮询一次结果，超过30次视为超时
                    scheduler.scheduleWithFixedDelay(new Runnable() {
                        // Only the single scheduler thread reads or writes num.
                        private int num;  //记录请求次数
                        @Override
                        public void run() {

                            String rexml = Utils.jswebResult(choscode, license, unique);
                            num++;
                            // The 31st run reports a timeout and ignores its own result. At most
                            // 30 results are examined, about 30 seconds plus request time.
                            if (num > 30) {
                                maps.put("errcode", "1");
                                maps.put("errmsg", "请求超时");
                                countDownLatch.countDown();
                            } else {
                                // An empty or null result keeps polling. The first non-empty one
                                // ends the wait, whatever code it carries.
                                if (rexml != null && !"".equals(rexml)) {
                                    System.out.println(rexml);
                                    HashMap<String, Object> nmaps = uploadFyxx1(rexml, paramap);
                                    String errcode = nmaps.get("errcode") + "";
                                    String errmsg = nmaps.get("errmsg") + "";
                                    maps.put("errcode", errcode);
                                    maps.put("errmsg", errmsg);
                                    maps.put("fphm", nmaps.get("fphm"));
                                    maps.put("rkry", nmaps.get("rkry"));
                                    maps.put("yjsMap", nmaps.get("yjsMap"));
                                    maps.put("zje", nmaps.get("zje"));
                                    maps.put("ysje", nmaps.get("ysje"));
                                    maps.put("scsj", nmaps.get("scsj"));
                                    maps.put("kls", nmaps.get("kls"));
                                    maps.put("paramap", nmaps.get("paramap"));
                                    countDownLatch.countDown();
                                }
                            }
                        }
                    }, 0, 1, TimeUnit.SECONDS);
                    // Blocks until a poll task opens the latch. The task writes maps before
                    // countDown, so those values are visible here once await returns.
                    countDownLatch.await();
                    scheduler.shutdown();

                } else {
                    maps.put("errcode", "1");
                    maps.put("errmsg", "发送数据失败");
                }
            } catch (JAXBException e) {
                e.printStackTrace();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }


        }
        return maps;
    }

    /**
     * 上传费用信息返回
     */
    private static HashMap<String, Object> uploadFyxx1(String fstr, HashMap<String, Object> paramap) {
        System.out.println("UploadFyxx1");
        String resultxml = fstr;
        String errcode = "";
        String errmsg = "";

        HashMap<String, Object> maps = new HashMap<String, Object>();

        ReturnUploadFyxx returnUploadFyxx = JavaToXmlUtil.returnUploadFyxxJava(resultxml);
        errcode = returnUploadFyxx.getCode();
        String msg = returnUploadFyxx.getMsg();

        if ("1".equals(errcode)) {
            String jsczbz = paramap.get("jsczbz") + "";
            maps = jiangsufybxYjs(paramap);
            return maps;
        } else {
            //补偿计算失败
            errmsg = "接口错误：" + msg + "农合费用登记请求失败";

            maps.put("errcode", "1");
            maps.put("errmsg", errmsg);
            return maps;
        }
    }


    /**
     * Returns "N" when the drug table has a row for this code with 是否医保 'N', otherwise "Y". Single
     * quotes in the code are doubled so the value stays inside the SQL literal.
     */
    private static String getsfyb(String aybbm) {
        String rt = "Y";
        DxNormalDataManager dao = new DxNormalDataManager("select  count(1) num from 福建医保药品表 where 项目编号 = '" + String.valueOf(aybbm).replace("'", "''") + "' and 是否医保 ='N'");
        dao.reload();

        if (dao.getColumnValueAsInt("num") > 0) {
            rt = "N";
        }
        return rt;
    }

    /**
     * Keeps the part before the first backslash, slash or pipe and cuts it to four characters.
     * Null or empty input is returned as given. For example, "ABCDEF/xyz" gives "ABCD".
     */
    private static String getYsName(String ys) {
        if (null == ys || ys.length() == 0) return ys;

        // The regex is \\|/|\| and splits on a backslash, a slash or a pipe.
        String[] yss = ys.split("\\\\|/|\\|");
        ys = yss[0];

        if (ys.length() > 4) {

            ys = ys.substring(0, 4);
        }

        return ys;
    }

}
