Page({
  data: { count: 0 },
  onAdd() {
    this.setData({ count: this.data.count + 1 });
    console.log("点击次数：" + this.data.count);
  }
});
